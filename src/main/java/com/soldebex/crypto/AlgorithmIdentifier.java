package com.soldebex.crypto;

/**
 * The AlgorithmIdentifier class represents an algorithm identifier.
 */
public abstract class AlgorithmIdentifier implements AutoCloseable {
}
