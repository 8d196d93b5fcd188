/*
 * Stand-in for the native library "colorcon" that org.xx.armory.logging.ColorConsoleLogWriter
 * loads with System.loadLibrary("colorcon"). The original (a Windows console library) cannot be
 * had; this one implements its two native methods for a terminal:
 *
 *   printf(String text)                    prints the text as it is;
 *   printf(int fcolor, int bcolor, String) prints the text in colour.
 *
 * Colours are Windows console colour numbers (bit 1 blue, 2 green, 4 red, 8 light), mapped to
 * ANSI escape sequences (30-37/90-97 foreground, 40-47/100-107 background), reset after the text.
 * Built by build.sh into build/libcolorcon.so.
 */
#include <jni.h>
#include <stdio.h>

/* Windows colour bits (blue 1, green 2, red 4) to the ANSI colour index (red 1, green 2, blue 4). */
static int ansi_index(int color)
{
    return ((color & 1) ? 4 : 0) | (color & 2) | ((color & 4) ? 1 : 0);
}

static void print_text(JNIEnv *env, jstring text)
{
    const char *s;

    if (text == NULL) {
        return;
    }
    s = (*env)->GetStringUTFChars(env, text, NULL);
    if (s == NULL) {
        return;
    }
    fputs(s, stdout);
    (*env)->ReleaseStringUTFChars(env, text, s);
}

JNIEXPORT void JNICALL
Java_org_xx_armory_logging_ColorConsoleLogWriter_printf__Ljava_lang_String_2(JNIEnv *env, jclass clazz,
                                                                              jstring text)
{
    print_text(env, text);
    fflush(stdout);
}

JNIEXPORT void JNICALL
Java_org_xx_armory_logging_ColorConsoleLogWriter_printf__IILjava_lang_String_2(JNIEnv *env, jclass clazz,
                                                                                jint fcolor, jint bcolor,
                                                                                jstring text)
{
    printf("\033[%d;%dm", ((fcolor & 8) ? 90 : 30) + ansi_index(fcolor),
           ((bcolor & 8) ? 100 : 40) + ansi_index(bcolor));
    print_text(env, text);
    fputs("\033[0m", stdout);
    fflush(stdout);
}
