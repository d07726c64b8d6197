/*
 * setTimeout only stores the value, which never limits transceive, whereas the real IsoDep hands
 * it to the NFC service; 261 and false are fixed here, not read from the device.
 */
package stubs;

/*
 * Stand-in for the NFC link to a transit card: a Robolectric shadow of android.nfc.tech.IsoDep (listed in
 * src/test/resources/robolectric.properties `shadows=`, so it replaces Robolectric's own ShadowIsoDep).
 * IsoDep.get(tag) and its real constructor run as on a phone (historical bytes come from the tag's extras,
 * see CardStub.tag()); connect/transceive reach CardStub's card in the field with the tag's UID, and throw
 * IOException when that card is gone (CardStub.remove, removeOn/removeAfter, or another card tapped).
 */

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowIsoDepCard extends ShadowBasicTagTechnology {
	@RealObject
	private IsoDep realIsoDep;
	private int timeout = 300;

	@Implementation
	protected void connect() throws IOException {
		CardStub.check(realIsoDep.getTag().getId());
		super.connect();
	}

	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		if (!isConnected())
			throw new IllegalStateException("Call connect() first!");
		return CardStub.transceive(realIsoDep.getTag().getId(), data);
	}

	@Implementation
	protected void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Implementation
	protected int getTimeout() {
		return timeout;
	}

	@Implementation
	protected int getMaxTransceiveLength() {
		return 261;
	}

	@Implementation
	protected boolean isExtendedLengthApduSupported() {
		return false;
	}
}
