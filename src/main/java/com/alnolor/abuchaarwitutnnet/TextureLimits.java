/*
 * Plain static fields, so every reader in the process sees one recorded size.
 */
package com.alnolor.abuchaarwitutnnet;

/**
 * Largest bitmap a hardware canvas accepts, recorded by MaxTextureSizeLinearLayout; 0 until then.
 */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
