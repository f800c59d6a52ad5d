/*
 * Selects which Strategy subclass createStrategy builds.
 */
package com.torveria.android;

public enum StrategyEnum {
    STATUS_BAR,
    FRIENDLY_POPUP,
    ANNOYING_POPUP,
    CUSTOM;
}
