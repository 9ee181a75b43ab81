package com.zallalio.aging.engine;

/**
 * Base class for other configuration classes.
 */
public abstract class BaseConfiguration {
    protected BaseCase mCase;

    /**
     * Package-private, so only engine-package code can attach a case; replaces any earlier one.
     */
    void setCase(BaseCase aCaseByName) {
        mCase = aCaseByName;
    }
}
