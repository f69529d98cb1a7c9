/*
 * Runs Bluetooth multiplayer on Android. startConnectionService checks the adapter and asks the
 * user to enable Bluetooth if needed; otherwise prepareMpGame either starts a listening service
 * (mode 1) or opens a device picker (mode 2). Each session has its own BtHandler, which turns
 * service messages into changes to the player slot list, the play button and toasts. Incoming
 * bytes go through MessageReadTask, which runs remote method calls or stores replies in the
 * session's response map and wakes waiting threads with notifyAll on this manager. All state is
 * shared through the inherited getSessions map, keyed by participantId.
 */
package ru.belnotra.atlas.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.belnotra.atlas.android.activities.AndroidActivityController;
import ru.belnotra.atlas.android.activities.DeviceListActivity;
import ru.belnotra.cardsdk.android.bluetooth.BluetoothService;
import ru.belnotra.cardsdk.client.configuration.GameConfig;
import ru.belnotra.cardsdk.client.controller.MultiPlayerManager;
import ru.belnotra.cardsdk.client.ui.DisplayManager;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;

public class BluetoothMultiPlayerManager extends MultiPlayerManager {
	private final static String TAG="AndroidMultiPlayerManager";

	private final AndroidActivityController mGameScreenController;

	private final DisplayManager mDm;

	private final GameConfig mGameConfig;

	private int mWaitingPlayersDialogId=0;
	private int mPleaseWaitDialogId=0;
	private int mPleaseNetWaitDialogId=0;


	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Request codes passed to startActivityForResult so that a returned result can be matched to
	 * the activity that was launched.
	 */
	private static final int REQUEST_ENABLE_BT = 2;

	private BluetoothAdapter mBluetoothAdapter = null;
	private Button mPlayButton;
	@SuppressWarnings("unused")
	private String mLastSessionId;
	private ListView mUserListView;
	/**
	 * Player slots shown in mUserListView; a slot's tag holds the connected device address, and a
	 * null tag marks the slot as open.
	 */
	private ArrayList<ListMenuItem> mUserItems;

	public BluetoothMultiPlayerManager(AndroidActivityController gameScreenController) {
		super(gameScreenController);
		mGameScreenController=gameScreenController;
		mDm=gameScreenController.getController().getDisplayManager();
		mGameConfig=gameScreenController.getGameConfig();
	}


	@Override
	public int getId() {
		return 1;
	}

	@Override
	public void startConnectionService() {
		if (App.i().DEBUG) Log.d(TAG, "startConnectionService");

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			mGameScreenController.showToast(R.string.bluetooth_is_not_available, Toast.LENGTH_SHORT);
		} else {

			// When Bluetooth is off, only the enable request is started here; prepareMpGame is not
			// called on this path.
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				mGameScreenController.getActivity().startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, prepare the multiplayer game
			} else {
				prepareMpGame();
			}
		}
	}

	@Override
	public Session setupBluetoothService(int num) {
		if (App.i().DEBUG) Log.d(TAG, "setupBluetoothService()");

		Session session=new Session();

		// Initialize the BluetoothService to perform bluetooth connections
		session.bluetoothService = new BluetoothService(mGameScreenController.getActivity(), new BtHandler(session.participantId));

		// Every session is stored under the empty key, so a new session replaces any earlier one
		// in the map.
		session.participantId="";
		getSessions().put(session.participantId, session);
		mLastSessionId=session.participantId;

		// num records the slot index the session serves; for example, a listener restarted for a
		// slot with item id 2 gets num 2.
		session.num=num;

		return session;
	}

	public void showWaitingPlayers(int firstSessionNum) {
	}

	@Override
	public void showNetWaitDialog(boolean isOn) {
	}

	@Override
	public void onDestroyActivity() {
		// The service is stopped before the map is cleared, so the sessions are still present
		// while stopService runs.
		stopService(null);
		getSessions().clear();
	}

	@Override
	public void prepareMPClient() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	//callbacks
	private final class BtHandler extends Handler {

		String participantId=null;

		public BtHandler(String participantId) {
			this.participantId=participantId;
		}

		@Override
		public void handleMessage(Message msg) {
			if (App.i().DEBUG) Log.d(TAG, "handleMessage "+msg.toString());

			Context context=mGameScreenController.getActivity();
			Resources res=context.getResources();

			// The lookup can return null when no session is stored under this handler's id; the
			// device-name case uses the result without a check.
			Session session=getSessions().get(this.participantId);

			switch (msg.what) {
			case 1://state change
				if (App.i().DEBUG) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				// arg1 values 0 and 1 are handled alike, 3 means connected, and any other state is
				// ignored.
				switch (msg.arg1) {
				case 0:
				case 1:
					onMessageStateNone();
					break;
				case 3://connected
					onMessageStateConnected();
					break;
				}
				break;
			case 2://read
				byte[] readBuf = (byte[]) msg.obj;
				if (App.i().DEBUG) Log.d(TAG, "MESSAGE_READ len="+msg.arg1);

				MessageReadTask messageReadTask=new MessageReadTask(this.participantId, readBuf);

				// Runs synchronously on the handler's thread; no separate thread is started.
				messageReadTask.run();

				break;
			case 4://device name
				// save the connected device's name
				session.mConnectedDeviceName = msg.getData().getString("device_name");
				session.mConnectedDeviceAddres=msg.getData().getString("device_address");

				String s=new StringBuilder(
						res.getText(R.string.mp_connection_to)).append(" ")
						.append(session.mConnectedDeviceName)
						.toString();
				Toast.makeText(context,
						s,
						Toast.LENGTH_SHORT).show();
				break;
			case 5://error
				onMessageConnectionError(msg);
				break;
			}
		}

		private void onMessageStateNone() {
		}

		private void onMessageConnectionError(Message msg) {

			Session session=getSessions().get(this.participantId);
			Context context=mGameScreenController.getActivity();
			Resources res=context.getResources();

			StringBuilder s=new StringBuilder();

			// An arg1 other than 0 or 1 leaves the text empty apart from the device name that may
			// be appended.
			switch(msg.arg1) {
			case 0://connect
				s.append(res.getText(R.string.mp_connection_failed));
				break;
			case 1://connection lost
				s.append(res.getText(R.string.mp_connection_lost));
				break;
			}
			if (session!=null&&session.mConnectedDeviceName!=null) {
				s.append(" ").append(session.mConnectedDeviceName);
			}

			Toast.makeText(context,
					s.toString(),
					Toast.LENGTH_SHORT).show();

			mGameScreenController.connectionError(session);

			// Finds the slot whose tag matches the failed device's address and reopens it; the
			// loop stops at the first match.
			if (mUserItems!=null&&session!=null) {
				for (ListMenuItem item:mUserItems) {
					String tag=(String)item.getTag();
					if (tag!=null&&tag.equals(session.mConnectedDeviceAddres)) {
						item.setTag(null);
						getSessions().remove(session.participantId);

						StringBuilder nameBuilder=new StringBuilder();
						// The shown number is the item id plus 2; for example, item id 0 is
						// labelled "2. " followed by the open-slot text.
						nameBuilder.append(item.getItemId()+2)
								.append(". ")
								.append(res.getText(R.string.mp_slot_open));
						item.setDisplayName(nameBuilder.toString());
						mPlayButton.setEnabled(getSessions().size()>1);
						mUserListView.invalidateViews();

						// More players expected than sessions plus one means a listener is
						// restarted for this slot; for example, 4 players and 2 sessions gives 4 >
						// 3, so it restarts.
						boolean needWaitNextUser=(mGameScreenController.getGameManager().getPlayersSize()>getSessions().size()+1);
						if (needWaitNextUser) {
							Session sessionNew=setupBluetoothService(item.getItemId());
							sessionNew.bluetoothService.start();
						}
						break;
					}
				}
			}
			// Runs even when no slot matched, so a failed session never stays in the map.
			if (session!=null) {
				getSessions().remove(session.participantId);
			}
		}

		private void onMessageStateConnected() {
			if (mUserItems!=null) {
				Session session=getSessions().get(this.participantId);
				int nextSessionNum=-1;

				// The newly connected device takes the first slot with a null tag.
				for (ListMenuItem item:mUserItems) {
					if (item.getTag()==null) {

						StringBuilder nameBuilder=new StringBuilder();
						nameBuilder.append(item.getItemId()+2)
								.append(". ")
								.append(session.mConnectedDeviceName);
						item.setDisplayName(nameBuilder.toString());
						item.setTag(session.mConnectedDeviceAddres);

						// The next listener serves the following slot; for example, item id 0
						// gives slot 1.
						nextSessionNum=item.getItemId()+1;

						break;
					}
				}

				mUserListView.invalidateViews();

				mPlayButton.setEnabled(getSessions().size()>0);

				boolean needWaitNextUser=(mGameScreenController.getGameManager().getPlayersSize()>getSessions().size()+1);
				// A new listener starts only if a free slot was found (nextSessionNum stays -1
				// otherwise) and more players are still expected.
				if (needWaitNextUser&&nextSessionNum>0) {
					session=setupBluetoothService(nextSessionNum);
					session.bluetoothService.start();
				}

			}
		}
	}

	private void prepareMpGame() {
		if (App.i().DEBUG) Log.d(TAG, "prepareMpGame");

		switch(getMpUserMode()) {
		// Mode 1 starts listening at once; mode 2 creates the session first and then lets the user
		// choose a device to connect to. Other modes do nothing.
		case 1:
			Session session=setupBluetoothService(0);
			session.bluetoothService.start();

			showWaitingPlayers(0);
			break;
		case 2:
			setupBluetoothService(0);

			Activity activity=mGameScreenController.getActivity();
			// Launch the DeviceListActivity to see devices and do scan
			Intent serverIntent = new Intent(activity, DeviceListActivity.class);
			activity.startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			break;
		default:
			break;
		}
	}

	private class MessageReadTask implements Runnable {
		String participantId;
		byte[] readBuf;

		public MessageReadTask(String participantId, byte[] readBuf) {
			this.participantId=participantId;
			this.readBuf=readBuf;
		}

		@Override
		public void run() {
			try {
				ObjectInputStream os=openMessageStream(new ByteArrayInputStream(readBuf));

				// Each message begins with a type byte and an int request id, followed by a
				// payload whose shape depends on the type.
				int requestMessage=(int)os.readByte();
				int id=os.readInt();

				Log.d(TAG, "requestMessage = " + requestMessage);
				Log.d(TAG, "id = " + id);
				Log.d(TAG, "participantId = " + participantId);

				switch (requestMessage) {
				case 0://client method with return value
				case 1://client method without returning value
					// Types 0 and 1 carry an int method id; methodInvocation reads the arguments
					// from the same stream.
					int mId=os.readInt();
					Object value=mGameScreenController.methodInvocation(participantId, mId, os);

					if (requestMessage==0) {
						ByteArrayOutputStream bos=new ByteArrayOutputStream();
						ObjectOutputStream oos=new ObjectOutputStream(bos);

						// A reply is written as type 3 with the caller's request id and the
						// returned value, matching the layout read in case 3.
						oos.writeByte(3);
						oos.writeInt(id);
						oos.writeObject(value);

						write(participantId, bos.toByteArray());

						oos.close();
					}
					break;

				case 3://value from client method request
					// A reply with id 0 is not stored.
					if (id!=0) {
						Session session=getSessions().get(participantId);
						session.responses.put(id, os.readObject());
						// Wakes every thread waiting on this manager so that it can check the
						// response map for its id.
						synchronized (BluetoothMultiPlayerManager.this) { BluetoothMultiPlayerManager.this.notifyAll(); }
					}
					break;

				default:
					Log.e(TAG, "Error unkown requestMessage  "+requestMessage);
				}

				os.close();
			} catch (Throwable e) {
				Log.e(TAG, "MESSAGE_READ error", e);
				sessionFailed(participantId);
			}
		}

	}
}
