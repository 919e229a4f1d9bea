// Stand-in for the vendor's Quantis device library com.idquantique.quantis (not available): written from this project's callers only; it reports no card. See README.
package com.idquantique.quantis;

/**
 * A Quantis card could not be used.
 */
public class QuantisException extends Exception {
	private static final long serialVersionUID = 1L;

	public QuantisException(String message) {
		super(message);
	}
}
