/*
 * Turns the builder's settings into a BasicParameter. It runs the inherited beforeBuild hook
 * first, then passes name, type, directions, match and value to the constructor, which validates
 * them and normalizes the value.
 */
package org.xx.armory.db.impl;

import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterBuilder;
import org.xx.armory.db.ParameterType;

/** Basic implementation of the {@link ParameterBuilder} interface.
 *
 * @see BasicParameter
 */
final class BasicParameterBuilder extends ParameterBuilder {
    public BasicParameterBuilder(String name, Object value) {
        super(name, value);
    }

    public BasicParameterBuilder(String name, ParameterType type, Object value) {
        super(name, type, value);
    }

    @Override
    public Parameter build() {
        beforeBuild();
        return new BasicParameter(getName(), getType(), getDirections(), getMatch(), getValue());
    }
}
