/*
 * Drives a Prolific USB-serial adapter through Android's USB host API as a CustomUsbDevice
 * subclass. connect claims the first interface that has both a bulk IN and a bulk OUT endpoint. It
 * then runs init, which sends a fixed series of control transfers, reads the device's current line
 * settings and writes the stored baud, data, parity and stop choices. setCommSettings builds a
 * seven-byte block (four baud bytes, then stop, parity and data-bit bytes) and writes it only when
 * it differs from the cached block, pausing the read loop meanwhile. Outgoing bytes go out on the
 * bulk OUT endpoint, and incoming bytes go to the USB2SerialAdapter created after init.
 */
package zennotor.apps.usb2seriallib;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

import zennotor.apps.usb2seriallib.SlickUSB2Serial.BaudRate;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.DataBits;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.ParityOption;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.StopBits;

final class Prolific extends CustomUsbDevice {

  private static final String TAG = "Prolific";

  /**
   * Holds the last seven-byte settings block read from or written to the device; setCommSettings
   * compares against it to skip redundant writes.
   */
  private byte[] mCurrentSettings = new byte[7];

  Prolific(AdapterConnectionListener l, UsbManager m, int pInterval) {
    super(l, m, pInterval);
  }
  
  @Override
  protected void init() {
  	super.init();
  	// do a variety of things to set up the device...
    mDeviceConnection.controlTransfer(0x40, 0x01, 0x0404, 0, null, 0, 100);
    mDeviceConnection.controlTransfer(0x40, 0x01, 0x0404, 0x01, null, 0, 100);
    mDeviceConnection.controlTransfer(0x40, 0x01, 0x00, 0x01, null, 0, 100);
    mDeviceConnection.controlTransfer(0x40, 0x01, 0x01, 0x00, null, 0, 100);
    mDeviceConnection.controlTransfer(0x40, 0x01, 0x02, 0x44, null, 0, 100);
    // Reading the device's block first gives setCommSettings a baseline, so the call below writes
    // only if the stored settings differ from what the chip reports.
    readCommSettings();
    setCommSettings(mBaudRate, mDataBit, mParityOption, mStopBit, false);
  }
  
  /**
   * Maps each rate to the four bytes copied into settings[0..3]; the default label shares the 9600
   * case, so any value not listed gets the 9600 bytes.
   */
  private byte[] getBaudBytes(BaudRate b) {
  	
  	byte[] result = new byte[4];
  	
  	switch(b) {
  	case BAUD_300:
  		result[0] = 0x2C;
  		result[1] = 0x01;
  		result[2] = 0x00;
  		result[3] = 0x00;
  		break;
  	case BAUD_600:
  		result[0] = 0x58;
  		result[1] = 0x02;
  		result[2] = 0x00;
  		result[3] = 0x00;
  		break;
  		
  	case BAUD_1200:
  		result[0] = (byte)0xB0;
  		result[1] = 0x04;
  		result[2] = 0x00;
  		result[3] = 0x00;
  		break;
  		
  	case BAUD_2400:
  		result[0] = 0x60;
  		result[1] = 0x09;
  		result[2] = 0x00;
  		result[3] = 0x00;
  		break;
  	case BAUD_4800:
  		result[0] = (byte)0xC0;
  		result[1] = 0x12;
  		result[2] = 0x00;
  		result[3] = 0x00;
  		break;
  		
  	default:
  	case BAUD_9600:
  		result[0] = (byte)0x80;
  		result[1] = 0x25;
  		result[2] = 0x00;
  		result[3] = 0x00;
  		break;
  	case BAUD_14400:
  		result[0] = 0x40;
  		result[1] = 0x38;
  		result[2] = 0x00;
  		result[3] = 0x00;
  		break;
  		
  	case BAUD_19200:
  		result[0] = 0x00;
  		result[1] = 0x4B;
  		result[2] = 0x00;
  		result[3] = 0x00;
  		break;
  		
  	case BAUD_38400:
  		result[0] = 0x00;
  		result[1] = (byte)0x96;
  		result[2] = 0x00;
  		result[3] = 0x00;
  		break;
  		
  	case BAUD_57600:
  		result[0] = 0x00;
  		result[1] = (byte)0xE1;
  		result[2] = 0x00;
  		result[3] = 0x00;
  		break;
  		
  	case BAUD_115200:
  		result[0] = 0x00;
  		result[1] = (byte)0xC2;
  		result[2] = 0x01;
  		result[3] = 0x00;
  		break;
  		
  	case BAUD_230400:
  		result[0] = 0x68;
  		result[1] = 0x04;
  		result[2] = 0x00;
  		result[3] = (byte)0x80;
  		break;
  	case BAUD_460800:
  		result[0] = (byte)0xD0;
  		result[1] = 0x02;
  		result[2] = 0x00;
  		result[3] = (byte)0x80;
  		break;
  	}
  	
  	return result;
  }
  
  /**
   * Only DATA_8_BIT gives 8; every other value, including null, gives 7.
   */
  private byte getDataBitByte(DataBits d) {
  	
  	byte result = 0x08;
  	
  	if(d == DataBits.DATA_8_BIT) {
  		result = 0x08;
  	} else
  		result = 0x07;
  	
  	return result;
  }
  
  /**
   * PARITY_NONE gives 0 and PARITY_ODD gives 1; anything else, PARITY_EVEN or null, gives 2.
   */
  private byte getParityByte(ParityOption p) {

  	byte result = 0x00;
  	
  	if(p == ParityOption.PARITY_NONE)
  		result = 0x00;
  	else if (p == ParityOption.PARITY_ODD)
  		result = 0x01;
  	else
  		result = 0x02;
  	
  	return result;
  }

  /**
   * STOP_1_BIT gives 0; any other value, including null, gives 2.
   */
  private byte getStopBitByte(StopBits p) {

  	byte result = 0x00;
  	
  	if(p == StopBits.STOP_1_BIT)
  		result = 0x00;
  	else
  		result = 0x02;
  	
  	return result;
  }

  @Override
  boolean connect(UsbDevice device) {
  	
  	boolean connected = false;
    int interfaceCount = device.getInterfaceCount();

  	// A device with no interfaces is reported with error code 1 before any existing connection is
  	// touched.
  	if(interfaceCount == 0) {
  		if(mListener != null) {
  			mListener.onAdapterConnectionError(1, "No Usb Interfaces Found!");
  		}
  		return false;
  	}

   	// Any connection this object already holds is released and closed first, so calling connect
   	// again does not keep the earlier interface claimed.
   	if(mDeviceConnection != null) {
   		if (mInterface != null) {
   			mDeviceConnection.releaseInterface(mInterface);
   			mInterface = null;
   		}
  		
   		mDeviceConnection.close();
   		mDevice = null;
   		mDeviceConnection = null;
  	}
    
    
  	for(int i=0;i<interfaceCount;i++) {
  		
  		UsbInterface uIntf = device.getInterface(i);
  		
  	  // A fresh connection is opened for each interface tried. It is kept only if that interface
  	  // is claimed and has both bulk endpoints; otherwise it is closed.
  	  UsbDeviceConnection connection = mManager.openDevice(device);
  	  
  	  if(null == connection) {
  	  	continue;
  	  }
  	  Log.d(TAG, "open succeeded");
  	  
  	  
  	  if (connection.claimInterface(uIntf, true)) {
  	  	//save off each object
  	  	mDevice = device;
  	  	mDeviceConnection = connection;
  	  	mInterface = uIntf;
  	  	
  	  	// Find endpoints and set up for comm
  	  	mEndpointIn = null;
  	  	mEndpointOut = null;
  	  	int epCount = mInterface.getEndpointCount();
  	  	
  	  	for(int x=0;x<epCount;x++) {
  	  		UsbEndpoint ep = mInterface.getEndpoint(x);
  	  		// Only bulk endpoints count, and if one direction has several, the last one seen wins.
  	  		if(ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
  	  			if(ep.getDirection() == UsbConstants.USB_DIR_IN) {
  	  				mEndpointIn = ep;
  	  			} else if(ep.getDirection() == UsbConstants.USB_DIR_OUT) {
  	  				mEndpointOut = ep;
  	  			}
  	  		}
  	  	}
  	  	
  	  	// An interface missing either direction is released and the fields are reset, so the loop
  	  	// goes on to the next interface.
  	  	if(null == mEndpointIn || null == mEndpointOut) {
  	  		connection.releaseInterface(uIntf);
  	  		connection.close();
  	  		mDevice = null;
  	  		mDeviceConnection = null;
  	  		mInterface = null;
  	  	} else {
  	  		connected = true;
  	  		break;
  	  	}
  	  } else {
  	  	Log.d(TAG, "claim interface failed");
  	  	connection.close();
  	  }
  	}

  	if(connected) {
  		// init has to run here, after the loop has set mDeviceConnection, because it sends control
  		// transfers over it. Error code 3 below is also reported when openDevice or claimInterface
  		// failed for every interface.
  		init();
  		mAdapter = new USB2SerialAdapter(this);
    	if(mListener != null) {
    		mListener.onAdapterConnected(mAdapter);
    	}
    	return true;
  	} else {
    	if(mListener != null) {
    		mListener.onAdapterConnectionError(3, "Could not find all necessary endpoints!");
    	}
    	return false;
  	}
  }
  
  @Override
  protected synchronized void sendData(byte[] data) {
    // wrap shares the caller's array without copying, so the array must stay unchanged while the
    // request is queued. The whole array is sent, and the request is closed once it completes.
    mSendBuffer = ByteBuffer.wrap(data);
    
    UsbRequest sendRequest = null;
      // create a new send request and queue it
      sendRequest = new UsbRequest();
      sendRequest.initialize(mDeviceConnection, mEndpointOut);
      sendRequest.setClientData("Send Request");
      if(sendRequest.queue(mSendBuffer, mSendBuffer.capacity())) {
        // requestWait blocks until the connection reports a completed request; the synchronized
        // method stops this object from queueing a second send in the meantime.
        mDeviceConnection.requestWait();
      }
      sendRequest.close();
    
  }
  
  @Override
  void receivedData(byte[] readBuf) {
    mAdapter.receivedData(readBuf);
  }
  
  void readCommSettings() {
    byte[] settings = new byte[7];
    // A short or failed read leaves the trailing bytes of the new array as zero, and that is what
    // gets cached.
    mDeviceConnection.controlTransfer(0xA1, 0x21, 0x00, 0x00, settings, settings.length, 100);
    mCurrentSettings = settings;
  }

  @Override
  void setCommSettings(BaudRate baud, DataBits db, ParityOption parity, StopBits stop, boolean hwFlowControl) {
  
    byte[] settings = new byte[7];
    byte[] baudBytes = getBaudBytes(baud);
    settings[0] = baudBytes[0];
    settings[1] = baudBytes[1];
    settings[2] = baudBytes[2];
    settings[3] = baudBytes[3];
    settings[4] = getStopBitByte(stop);
    settings[5] = getParityByte(parity);
    settings[6] = getDataBitByte(db);
  	
  	// For example, if the stored choices already match what readCommSettings returned during init,
  	// the arrays are equal, nothing is sent and the read loop is never paused.
  	if(Arrays.equals(settings, mCurrentSettings)) {
  		Log.d("Prolific", "Settings are the same, no need to change");
  		return;
  	}
  	
		//stop the read thread if we need to
		mPauseRead = true;
		try {
			Thread.sleep(mPollInterval);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
  	
  	// The first write changes only the baud bytes and keeps the device's current stop, parity and
  	// data bytes; the new values go out in the second write below.
  	settings[4] = mCurrentSettings[4]; // stop bits
  	settings[5] = mCurrentSettings[5]; // parity
  	settings[6] = mCurrentSettings[6]; // data bits
  	
  	mDeviceConnection.controlTransfer(0x21, 0x20, 0x0000, 0x0000, settings, settings.length, 100);
  	mDeviceConnection.controlTransfer(0x21, 0x22, 0x03, 0x0000, null, 0, 100);
  	mDeviceConnection.controlTransfer(0x21, 0x22, 0x03, 0x0000, null, 0, 100);
  	
  	settings[4] = getStopBitByte(stop);
  	settings[5] = getParityByte(parity);
  	settings[6] = getDataBitByte(db);
  	mDeviceConnection.controlTransfer(0x21, 0x20, 0x0000, 0x0000, settings, settings.length, 100);
  	
  	mDeviceConnection.controlTransfer(0x40, 0x01, 0x00, 0x00, null, 0, 100);
  	
  	// The fields and the cache are updated only after the transfers, so the next call compares
  	// against the block that was just written.
  	mBaudRate = baud;
  	mDataBit = db;
  	mParityOption = parity;
  	mStopBit = stop;
  	mCurrentSettings = settings;
    
		//resume the read thread
		mPauseRead = false;


  }

  
  @Override
  void sendBreak(int time) {

  }
}
