/*
 * Synchronized FIFO of bytes in one fixed-size array: enqueue appends at index count, and dequeue
 * copies out the oldest bytes and shifts the rest to the front. Every method locks the instance,
 * so producer and consumer threads see one consistent count.
 */
package unnamed;

import android.util.Log;

import java.io.Serializable;

public final class ByteQueue implements Serializable{
	private String tag = "jallanor_ByteBuffer";
	
	private byte[] buffer;
	private byte[] temp;
	private int count;
	
	public ByteQueue(int bufferSize){
		buffer = new byte[bufferSize];
		temp = new byte[bufferSize];
		count = 0;
	}
	
	public ByteQueue(){
		this(54576);
	}
	
	public synchronized int getSize(){
		return count;
	}
	
	public synchronized void enqueue(byte[] src, int srcLen){		
		// Data that does not fit in the buffer is refused, and only logged.
		if(count + srcLen > buffer.length){
			Log.e(tag, "EnQueue Exception");
		}else{
			System.arraycopy(src, 0, buffer, count, srcLen);
			count += srcLen;
		}
	}
	
	public synchronized void dequeue(byte[] target, int destLen){
		// With too few bytes queued, this only logs and leaves target unchanged.
		if(count < destLen){
			Log.e(tag, "DeQueue Exception");
		}else{
			byte[] dest = new byte[destLen];
			
			System.arraycopy(buffer, 0, dest, 0, destLen);
			// Moves the remaining count-destLen bytes to index 0 through temp, which keeps the
			// head at buffer[0]; e.g. count 10 and destLen 4 move bytes 4..9 to 0..5.
			System.arraycopy(buffer, destLen, temp, 0, (count-destLen));
			System.arraycopy(temp, 0, buffer, 0, (count-destLen));
			
			count -= destLen;
			
			System.arraycopy(dest, 0, target, 0, destLen);
		}
	}
	
	public synchronized void clear(){
		Log.e(tag, "#########################clear new Buffer");
		buffer = new byte[buffer.length];
		count = 0;
	}
}
