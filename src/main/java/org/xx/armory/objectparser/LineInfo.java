package org.xx.armory.objectparser;

/**
 * 解析时所在的文件和位置。
 */
public final class LineInfo {
    /**
     * 未知的位置。
     */
    public static final LineInfo UNKONWN = new LineInfo("?", 0, 0);

    private final String path;
    private final int rowNumber;
    private final int colNumber;

    /**
     * 创建一个此类的实例。
     *
     * @param path
     *         文件的路径。
     * @param rowNumber
     *         行号。
     * @param colNumber
     *         列号。
     */
    public LineInfo(String path, int rowNumber, int colNumber) {
        this.path = path;
        this.rowNumber = rowNumber;
        this.colNumber = colNumber;
    }

    /**
     * 返回文件的路径。
     *
     * @return 文件的路径。
     */
    public String getPath() {
        return path;
    }

    /**
     * 返回行号。
     *
     * @return 行号。
     */
    public int getRowNumber() {
        return rowNumber;
    }

    /**
     * 返回列号。
     *
     * @return 列号。
     */
    public int getColNumber() {
        return colNumber;
    }

    @Override
    public String toString() {
        return path + "(" + rowNumber + ":" + colNumber + ")";
    }
}
