package com.zenmevio.app.operations;

/**
 * Told when the burger-menu configuration and its fonts are ready.
 */
public interface HBBurgerMenuConfigDelegate {
    void setOnBurgerMenuConfig();
}
