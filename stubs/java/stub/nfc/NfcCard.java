/*
 * Stand-in for the NFC card and reader device. A card has an id, the Ndef tech, a capacity and
 * the NDEF message it holds. tap() gives the intent the reader delivers when the card is tapped;
 * Ndef.get() on that intent's tag reads and writes this card (the platform's Tag and Ndef run
 * against an INfcTag proxy that plays the card).
 * The reader: under Robolectric NfcManager.getDefaultAdapter() is null unless the device has
 * FEATURE_NFC before the activity first asks for it, so a test first calls
 * shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
 * ShadowNfcAdapter then records enableForegroundDispatch, and a test delivers a tap with
 * activityController.newIntent(card.tap()).
 */
package stub.nfc;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NfcCard implements InvocationHandler {
	private final byte[] id;
	private final int maxSize;
	private NdefMessage message;

	/** message may be null: a blank card. */
	public NfcCard(byte[] id, int maxSize, NdefMessage message) {
		this.id = id;
		this.maxSize = maxSize;
		this.message = message;
	}

	public byte[] getId() {
		return id;
	}

	/** What the card holds now, including what a Ndef write put there. */
	public NdefMessage getMessage() {
		return message;
	}

	/** The tag the reader discovers: its cached NDEF message is the card's message at this moment. */
	public Tag getTag() {
		Bundle extras = new Bundle();
		extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
		extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
		extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
		extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
				new Class<?>[] {INfcTag.class}, this);
		Tag tag = new Tag(id, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 1, 0, service);
		// Robolectric's ShadowBasicTagTechnology.connect() only sets a flag, so the tag comes
		// already connected to Ndef for writeNdefMessage's check.
		tag.setConnectedTechnology(TagTechnology.NDEF);
		return tag;
	}

	/** The intent a tap delivers to the activity holding the foreground dispatch. */
	public Intent tap() {
		Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
		intent.putExtra(NfcAdapter.EXTRA_TAG, getTag());
		intent.putExtra(NfcAdapter.EXTRA_ID, id);
		if (message != null)
			intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
		return intent;
	}

	/** The card's side of INfcTag: always present, connects, reads and writes its message. */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class)
			return method.invoke(this, args);
		String name = method.getName();
		if (name.equals("ndefRead"))
			return message;
		// The handle argument is ignored, and every other call succeeds. So unlike a real tag, a
		// write never fails for a lost connection; only an oversize message fails, which
		// Ndef.writeNdefMessage reports as an IOException.
		if (name.equals("ndefWrite")) {
			NdefMessage written = (NdefMessage) args[1];
			if (written.getByteArrayLength() > maxSize)
				return -1; // ErrorCodes.ERROR_IO: does not fit
			message = written;
			return 0;
		}
		Class<?> type = method.getReturnType();
		if (type == boolean.class)
			return true; // isTagUpToDate, isPresent, isNdef, ndefIsWritable...
		if (type == int.class)
			return 0; // ErrorCodes.SUCCESS for connect, reconnect...
		return null;
	}
}
