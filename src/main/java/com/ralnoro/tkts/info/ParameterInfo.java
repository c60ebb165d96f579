package com.ralnoro.tkts.info;

/**
 * Describes one bind parameter of a statement.
 */
public class ParameterInfo
{
    /**
     * The parameter's 1-based ordinal position.
     */
    private int ordinal;

    /**
     * Creates the description of a parameter.
     * @param ordinal the parameter's ordinal position.
     */
    public ParameterInfo(int ordinal)
    {
        this.ordinal = ordinal;
    }

    /**
     * Gets the parameter's ordinal position.
     * @return the ordinal.
     */
    public int getOrdinal()
    {
        return ordinal;
    }
}
