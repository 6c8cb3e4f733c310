/*
 * Streams a file to the parent protocol in 8192-byte reads, with start and finish notices sent to
 * the parent around the transfer. Each read goes out as chunked direct writes when the parent is
 * at the physical layer, and as streaming data otherwise. A flag set by interrupt() from another
 * thread, or the thread's own interrupt status, ends the loop between reads as a failure.
 */
package org.melnolin.sn.protocol;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.melnolin.sn.protocol.SNProtocol.Layer;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.OutputCallable.OutputType;

public class SendFileRunnable implements Runnable {
	/**
	 * Volatile so that a call to interrupt() from another thread is seen by the loop in run().
	 */
	private volatile boolean interrupt = false;
	private boolean success = true;
	private File file;
	private SNProtocol parent;

	public SendFileRunnable(File file, SNProtocol parent) {
		this.file = file;
		this.parent = parent;
	}

	public void interrupt() {
		interrupt = true;
	}

	@Override
	public void run() {

		// Cleared first so that an interrupt from an earlier run does not stop this one.
		interrupt = false;
		
		parent.notifySendFileStart();
		String filename = file.getAbsolutePath();
		parent.sendOutput(OutputType.INFO, "Sending file " + filename);

		try (InputStream is = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(is);) {
			
			byte[] buffer = new byte[8192]; // Adjust buffer size as necessary
			int bytesRead;

			while ((bytesRead = bis.read(buffer)) != -1) {
				// Checked after each read, so the chunk just read is dropped rather than sent.
				if (interrupt || Thread.currentThread().isInterrupted())
					throw new IOException("File transfer interrupted");
				if(parent.getLayer() == Layer.PHYSICAL) {
					// Physical layer is written directly in chunks
					sendData(buffer, 0, bytesRead, (SNPhysicalProtocol) parent);
				}else {
					parent.sendStreamingData(buffer, 0, bytesRead, parent);
				}
			}
			
			parent.sendOutput(OutputType.INFO, filename + " successfully sent.");

		} catch (IOException e) {
			parent.sendOutput(OutputType.ERROR, "IOException " + e.getMessage());
			success = false;
		}catch(NullPointerException e) {
			parent.sendOutput(OutputType.WARNING, "Unable to read data/file");
			success = false;
		}

		// Reached after either catch as well as on success, with the outcome passed along.
		parent.notifySendFileFinish(success);
	}

	/**
	 * Writes the data in chunks of at most (max TX size - 1) bytes.
	 */
	private void sendData(byte[] data, int offset, int size, SNPhysicalProtocol dest) {

		// Example: a max TX size of 64 gives 63-byte writes, so 8192 bytes become 130 full writes
		// plus one of 2 bytes.
		int writeSize = dest.getMaxTxSize() - 1;
		for (int index = 0; index < size; index += writeSize) {
			int localSize = size - index;

			if (localSize > writeSize)
				localSize = writeSize;
			byte[] buffer = new byte[localSize];

			System.arraycopy(data, offset + index, buffer, 0, localSize);

			dest.writeDirectly(buffer, buffer.length);

		}
	}
}
