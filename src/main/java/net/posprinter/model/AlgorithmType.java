package net.posprinter.model;

/**
 * How an image is turned into black and white dots.
 */
public enum AlgorithmType {
    /** a fixed grey threshold of 128 */
    None,
    /** the image's mean grey as threshold */
    Threshold
}
