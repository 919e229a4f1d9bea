// Stand-in for the vendor's Quantis device library com.idquantique.quantis (not available): written from this project's callers only; it reports no card. See README.
package com.idquantique.quantis;

/**
 * A Quantis random-number card. This machine has none: no card is counted, and reading fails.
 */
public class Quantis {

	public enum QuantisDeviceType {
		QUANTIS_DEVICE_PCI,
		QUANTIS_DEVICE_USB
	}

	private final QuantisDeviceType deviceType;
	private final int deviceNumber;

	public Quantis(QuantisDeviceType deviceType, int deviceNumber) {
		this.deviceType = deviceType;
		this.deviceNumber = deviceNumber;
	}

	/** @return the number of cards of the type: none */
	public static int Count(QuantisDeviceType deviceType) {
		// Always 0 here; the vendor library counts the cards present.
		return 0;
	}

	public static String GetLibVersion() {
		return "none (no Quantis library)";
	}

	/** @return random bytes from the card; there is no card, so this fails */
	public byte[] Read(int size) throws QuantisException {
		throw new QuantisException("No Quantis card: " + deviceType + " #" + deviceNumber);
	}
}
