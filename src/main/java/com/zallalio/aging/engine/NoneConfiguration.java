package com.zallalio.aging.engine;

/**
 * The none configuration
 * <p>
 * No configuration to be used.
 */
public class NoneConfiguration extends BaseConfiguration {}
