/*
 * Calls each public helper directly and asserts its result: byte-order reads and writes, the byte
 * queue, ConnectionBean's name and ordering, the compat wrappers over Parcel, Intent, media
 * descriptions, Rating and remote-control listeners, and the port scan. No test shares state with
 * another; each builds its own objects, so they pass in any order. Robolectric supplies the
 * Android classes the compat and media wrappers call into.
 */
package net.jallanor.PCAny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataEditor;
import android.media.Rating;
import android.media.RemoteControlClient;
import android.os.Parcel;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import net.jallanor.PCAny.jallanor.Jallanor_Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ByteQueue;
import unnamed.ByteUtils;
import unnamed.CreatorCompat;
import unnamed.LaunchIntentCompat;
import unnamed.MediaDescriptionApi;
import unnamed.MetadataHelper;
import unnamed.ParcelCreatorCallbacks;
import unnamed.PlaybackPositionHelper;
import unnamed.RatingApi;

/** The public helpers do what their comments say. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void byteUtilsReadAndWriteBothByteOrders() {
		// Eight bytes so the same buffer can also hold the long written further down.
		byte[] b = new byte[8];
		// 258 is 0x0102, so little-endian order puts the low byte 2 first, then 1, then two zeros.
		ByteUtils.writeIntLE(258, b, 0);
		assertArrayEquals(new byte[] {2, 1, 0, 0}, java.util.Arrays.copyOf(b, 4));
		assertEquals(258, ByteUtils.readIntLittleEndian(b, 0));
		// Big-endian reads {0, 0, 1, 2} as 0x00000102, the same 258.
		assertEquals(258, ByteUtils.readIntBigEndian(new byte[] {0, 0, 1, 2}, 0));
		ByteUtils.writeShortLE((short) -2, b, 0);
		assertEquals(-2, ByteUtils.readShortLE(b, 0));
		// 0xFFFE read as a signed short is 65534 − 65536 = −2.
		assertEquals(-2, ByteUtils.readShortBigEndian(new byte[] {(byte) 0xFF, (byte) 0xFE}, 0));
		// The unsigned read puts 0x34 low and 0x12 high, giving 0x1234 with no sign.
		assertEquals(0x1234, ByteUtils.readUnsignedShortLE(new byte[] {0x34, 0x12}, 0));
		// The array comes first in this writer's arguments, unlike the other writers; the
		// read-back proves a round trip.
		ByteUtils.writeLongAt(b, 0, 0x0102030405060708L);
		assertEquals(0x0102030405060708L, ByteUtils.readLongLE(b, 0));
		assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, ByteUtils.parseBytes("0AFF", 16));
		// 300 does not fit a byte; the expected first byte is 44, the low eight bits of 300 (300 −
		// 256).
		assertEquals(44, ByteUtils.parseBytes("300", 10)[0]);
		// Two lower-case hex digits per byte.
		assertEquals("0aff", ByteUtils.toHexString(new byte[] {0x0A, (byte) 0xFF}));
		assertEquals(0x3412, ByteUtils.swapBytes((short) 0x1234));
	}

	@Test
	public void byteQueueIsFirstInFirstOut() {
		ByteQueue q = new ByteQueue();
		q.enqueue(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, 10);
		byte[] out = new byte[4];
		q.dequeue(out, 4);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, out);
		assertEquals(6, q.getSize());
		// Filled with zeros so a buffer the dequeue left untouched equals new byte[7].
		byte[] rest = {0, 0, 0, 0, 0, 0, 0};
		q.dequeue(rest, 7); // too few queued: left unchanged
		assertArrayEquals(new byte[7], rest);
		// The refused dequeue took nothing, so the next four are still 5 to 8.
		q.dequeue(out, 4);
		assertArrayEquals(new byte[] {5, 6, 7, 8}, out);
	}

	@Test
	public void byteQueueRefusesWhatDoesNotFitAndEmptiesOnClear() {
		// Capacity of eight bytes, filled exactly by the next enqueue.
		ByteQueue q = new ByteQueue(8);
		q.enqueue(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 8);
		q.enqueue(new byte[] {9}, 1); // full: refused
		byte[] out = new byte[4];
		// The refused enqueue left the first eight bytes in place and in order.
		q.dequeue(out, 4);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, out);
		// After clear the size is zero and a fresh enqueue comes out first.
		q.clear();
		assertEquals(0, q.getSize());
		q.enqueue(new byte[] {9}, 1);
		q.dequeue(out, 1);
		assertEquals(9, out[0]);
	}

	@Test
	public void connectionBeansOrderAndName() {
		// A bean with no id names itself "New".
		ConnectionBean a = new ConnectionBean(), b = new ConnectionBean();
		assertEquals("New", a.toString());
		a.set_Id(1);
		a.setNickname("home");
		a.setAddress("host");
		b.setNickname("home");
		b.setAddress("host");
		b.setPort(5901);
		// Once it has an id the name is nickname:address:port, and the port not set on a is 5900.
		assertEquals("home:host:5900", a.toString());
		// a and b share nickname and address and differ in id and port; a must sort first.
		assertTrue(a.compareTo(b) < 0);
		assertEquals(android.widget.ImageView.ScaleType.MATRIX, a.getScaleMode());
	}

	@Test
	public void compatHelpersHandOnToThePlatform() throws Exception {
		// The creator hands parcel reads and array creation to these callbacks.
		android.os.Parcelable.Creator<String> creator = CreatorCompat.createCreator(new ParcelCreatorCallbacks<String>() {
			public String createFromParcel(Parcel in, ClassLoader loader) {
				return in.readString();
			}

			public String[] newArray(int size) {
				return new String[size];
			}
		});
		Parcel p = Parcel.obtain();
		p.writeString("x");
		// Rewinds to the start so the creator reads the string just written.
		p.setDataPosition(0);
		assertEquals("x", creator.createFromParcel(p));
		assertEquals(3, creator.newArray(3).length);

		ComponentName c = new ComponentName("net.jallanor.PCAny", "net.jallanor.PCAny.UI.IntroActivity");
		Intent launch = LaunchIntentCompat.createLaunchIntent(c);
		assertEquals(Intent.ACTION_MAIN, launch.getAction());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(c, launch.getComponent());

		// The builder is passed around as Object, and the static helpers take and return it
		// untyped.
		Object builder = MediaDescriptionApi.MediaDescriptionBuilderApi.newBuilder();
		MediaDescriptionApi.MediaDescriptionBuilderApi.setMediaId(builder, "id");
		MediaDescriptionApi.MediaDescriptionBuilderApi.setTitle(builder, "title");
		Object description = MediaDescriptionApi.MediaDescriptionBuilderApi.build(builder);
		assertEquals("id", MediaDescriptionApi.getMediaId(description));
		assertEquals("title", MediaDescriptionApi.getTitle(description).toString());

		// Four of five stars, so the rating counts as rated.
		Rating stars = Rating.newStarRating(Rating.RATING_5_STARS, 4f);
		assertTrue(RatingApi.isRated(stars));
		assertEquals(4f, RatingApi.getStarRating(stars), 0f);

		final List<Object> got = new ArrayList<>();
		MetadataHelper.MetadataCallback callback = new MetadataHelper.MetadataCallback() {
			public void onMetadata(Object rating) {
				got.add(rating);
			}

			public void onPositionUpdate(long newPosition) {
				got.add(newPosition);
			}
		};
		RemoteControlClient.OnMetadataUpdateListener metadata =
				(RemoteControlClient.OnMetadataUpdateListener) MetadataHelper.createListener(callback);
		// One user rating and one rating by others reach the listener.
		metadata.onMetadataUpdate(MediaMetadataEditor.RATING_KEY_BY_USER, stars);
		metadata.onMetadataUpdate(MediaMetadataEditor.RATING_KEY_BY_OTHERS, stars);
		((RemoteControlClient.OnPlaybackPositionUpdateListener) PlaybackPositionHelper.createListener(callback))
				.onPlaybackPositionUpdate(1500);
		// Two values: the user rating and the position; the rating by others is not passed on.
		assertEquals(2, got.size());
		assertEquals(stars, got.get(0));
		assertEquals(1500L, got.get(1));
	}

	@Test
	public void portScanFindsAFreeLocalPort() throws Exception {
		int port;
		// Port 0 makes the system pick a free port, which closes with the try block so it is free
		// again.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Jallanor_Utils utils = new Jallanor_Utils();
		// A scan starting at that free port returns that port.
		assertEquals(port, utils.portScan("127.0.0.1", port, port + 1));
		new ServerSocket(port).close(); // handed back free, for the caller to bind
		// Port 443 on loopback is reported as not reachable here.
		assertFalse(utils.portScan443("127.0.0.1"));
	}
}
