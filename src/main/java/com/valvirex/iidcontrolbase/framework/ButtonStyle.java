package com.valvirex.iidcontrolbase.framework;

/**
 * Look of a button made by GlobalFunctions.createButton or createButtonWithImage: text or image, plain, positive or negative, regular or large.
 */
public enum ButtonStyle {
    TEXT,
    TEXT_LARGE,
    TEXT_POSITIVE,
    TEXT_POSITIVE_LARGE,
    TEXT_NEGATIVE,
    TEXT_NEGATIVE_LARGE,
    IMAGE,
    IMAGE_POSITIVE,
    IMAGE_NEGATIVE,
    IMAGE_PRESSED
}
