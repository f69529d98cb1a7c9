/*
 * Keeps one RFCOMM link to one peer, run by three worker threads: AcceptThread waits for an
 * incoming peer, ConnectThread dials out, and either one hands its socket to connected(), which
 * cancels the others and starts ConnectedThread for the reading. The thread fields and mState are
 * guarded by this object's lock. Every state change, received message and failure is posted to the
 * Handler. Any failure posts MESSAGE_ERROR and then falls back to STATE_NONE through stop().
 */
package ru.belnotra.cardsdk.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * One RFCOMM connection to one peer: listens (start) or connects, then exchanges whole messages
 * (length-prefixed) and reports states, reads, the peer device and failures through the Handler.
 */
public class BluetoothService {

	private static final String TAG = "BluetoothService";

	private static final String NAME = "BluetoothService";
	/**
	 * Both listening and dialing use this one UUID, so a connection only forms between peers that
	 * both run this code.
	 */
	private static final UUID MY_UUID = UUID.fromString("64aca5fd-f547-4596-9574-94ea5c5ae389");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	/**
	 * The states reach the handler as arg1 of MESSAGE_STATE_CHANGE.
	 */
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * MESSAGE_READ carries the payload length in arg1 and a freshly allocated byte array in obj.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_ERROR = 5;

	/**
	 * ERROR_CONNECT covers a failure to listen, to create a socket, to connect or to open the
	 * streams. ERROR_CONNECTION_LOST covers a read that fails after the link is up.
	 */
	public static final int ERROR_CONNECT = 0;
	public static final int ERROR_CONNECTION_LOST = 1;

	/**
	 * These are the bundle keys of MESSAGE_DEVICE_NAME.
	 */
	public static final String DEVICE_NAME = "device_name";
	public static final String DEVICE_ADDRESS = "device_address";

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	/**
	 * There is at most one thread of each kind. A cancel helper closes a thread's socket and then
	 * nulls its field.
	 */
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	public BluetoothService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		mState = STATE_NONE;
	}

	/**
	 * This runs under the object lock, so the posted states come in the same order as the changes.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Listens for one incoming connection.
	 */
	public synchronized void start() {
		// A running AcceptThread is kept, so calling start() twice does not open a second server
		// socket.
		cancelConnectThread();
		cancelConnectedThread();
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	public synchronized void connect(BluetoothDevice device) {
		// The listener keeps running while this dials, so an incoming peer can still win.
		// AcceptThread accepts during both LISTEN and CONNECTING.
		if (mState == STATE_CONNECTING)
			cancelConnectThread();
		cancelConnectedThread();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * This is reached from AcceptThread or ConnectThread with the lock already held. Cancelling
	 * the listener here closes only the server socket, not the socket that was accepted.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		cancelConnectThread();
		cancelConnectedThread();
		cancelAcceptThread();
		try {
			mConnectedThread = new ConnectedThread(socket);
		} catch (IOException e) {
			Log.e(TAG, "socket streams failed", e);
			close(socket);
			connectionFailed();
			return;
		}
		// The thread starts only after mConnectedThread is set, so write() never sees CONNECTED
		// with a null thread.
		mConnectedThread.start();

		// The name and address go before the state, since the handler reads them on CONNECTED.
		Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(DEVICE_NAME, device.getName());
		bundle.putString(DEVICE_ADDRESS, device.getAddress());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	/**
	 * The listener is not restarted; the caller must call start() again to accept peers.
	 */
	public synchronized void stop() {
		cancelConnectThread();
		cancelConnectedThread();
		cancelAcceptThread();
		setState(STATE_NONE);
	}

	/**
	 * Sends one message; ignored unless connected.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		// The thread is read under the lock but written to outside it, so a slow send does not
		// block state changes. ConnectedThread.write serializes the frames.
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	public void connectionFailed() {
		// The error is posted before stop() posts STATE_NONE, so the handler learns the cause
		// first.
		mHandler.obtainMessage(MESSAGE_ERROR, ERROR_CONNECT, -1).sendToTarget();
		stop();
	}

	private void connectionLost() {
		mHandler.obtainMessage(MESSAGE_ERROR, ERROR_CONNECTION_LOST, -1).sendToTarget();
		stop();
	}

	/**
	 * The three cancel helpers expect the caller to hold the lock. Closing the socket unblocks the
	 * thread's pending accept, connect or read.
	 */
	private void cancelAcceptThread() {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
	}

	private void cancelConnectThread() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	private void cancelConnectedThread() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private class AcceptThread extends Thread {

		private final BluetoothServerSocket mServerSocket;

		public AcceptThread() {
			BluetoothServerSocket tmp = null;
			try {
				// The server socket is opened on the thread that calls start(). If it fails, the
				// field stays null and run() reports ERROR_CONNECT.
				tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen failed", e);
			}
			mServerSocket = tmp;
		}

		@Override
		public void run() {
			if (mServerSocket == null) {
				connectionFailed();
				return;
			}
			BluetoothSocket socket;
			try {
				// This blocks until a peer connects or cancel() closes the server socket.
				socket = mServerSocket.accept();
			} catch (IOException e) {
				Log.d(TAG, "accept ended", e);
				synchronized (BluetoothService.this) {
					// The field is cleared only if it still points to this thread, so a listener
					// started in the meantime is kept. No error is posted here.
					if (mAcceptThread == this)
						mAcceptThread = null;
				}
				cancel();
				return;
			}
			synchronized (BluetoothService.this) {
				// A socket accepted after the service was connected or stopped is closed instead
				// of being used.
				if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
					connected(socket, socket.getRemoteDevice());
					return;
				}
			}
			close(socket);
			cancel();
		}

		public void cancel() {
			try {
				if (mServerSocket != null)
					mServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close of server socket failed", e);
			}
		}
	}

	private class ConnectThread extends Thread {

		private final BluetoothSocket mSocket;
		private final BluetoothDevice mDevice;
		private volatile boolean mCanceled;

		public ConnectThread(BluetoothDevice device) {
			mDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create socket failed", e);
			}
			mSocket = tmp;
		}

		@Override
		public void run() {
			// Discovery is stopped before connect() starts blocking.
			mAdapter.cancelDiscovery();
			try {
				if (mSocket == null)
					throw new IOException("no socket");
				mSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				close(mSocket);
				// mCanceled tells a close by cancel() from a real failure, so a superseded dial
				// posts no error.
				if (!mCanceled)
					connectionFailed();
				return;
			}
			synchronized (BluetoothService.this) {
				// cancel() may have run after connect() returned, and it has already closed the
				// socket in that case.
				if (mCanceled)
					return;
				// The field is cleared first so that cancelConnectThread() inside connected() does
				// not close the socket being handed over.
				mConnectThread = null;
				connected(mSocket, mDevice);
			}
		}

		public void cancel() {
			mCanceled = true;
			close(mSocket);
		}
	}

	private class ConnectedThread extends Thread {

		private final BluetoothSocket mSocket;
		private final DataInputStream mInStream;
		private final DataOutputStream mOutStream;
		private volatile boolean mCanceled;

		public ConnectedThread(BluetoothSocket socket) throws IOException {
			mSocket = socket;
			mInStream = new DataInputStream(socket.getInputStream());
			// Buffering lets the length prefix and the body go out together at flush.
			mOutStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		@Override
		public void run() {
			try {
				while (true) {
					// Each frame is a 4-byte big-endian length followed by that many bytes; a
					// 3-byte message arrives as 00 00 00 03 plus 3 bytes. A length of 0 yields an
					// empty array, and a negative length ends the link as lost.
					int length = mInStream.readInt();
					if (length < 0)
						throw new IOException("bad message length " + length);
					byte[] buffer = new byte[length];
					mInStream.readFully(buffer);
					mHandler.obtainMessage(MESSAGE_READ, length, -1, buffer).sendToTarget();
				}
			} catch (IOException e) {
				// After cancel() the read fails because the socket was closed, and that is not
				// reported.
				if (!mCanceled) {
					Log.e(TAG, "connection lost", e);
					connectionLost();
				}
			}
		}

		public void write(byte[] buffer) {
			try {
				// Locking on the stream keeps frames from two calling threads from interleaving.
				synchronized (mOutStream) {
					mOutStream.writeInt(buffer.length);
					mOutStream.write(buffer);
					mOutStream.flush();
				}
			} catch (IOException e) {
				// A failed write is only logged; the reading loop is what reports the lost link.
				Log.e(TAG, "write failed", e);
			}
		}

		public void cancel() {
			mCanceled = true;
			close(mSocket);
		}
	}

	/**
	 * A null socket is skipped, and a failed close is only logged.
	 */
	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close of socket failed", e);
		}
	}
}
