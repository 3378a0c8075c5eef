/*
 * Stand-in for Nokia's UI extension interface, which no registry serves. GameScreen only
 * declares a field of this type, so an empty interface lets the code compile.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
}
