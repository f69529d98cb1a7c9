/*
 * Runs remote method calls between players' devices over per-participant Bluetooth sessions. rmi
 * and rmiAndWait serialize a call-type byte, a call id, a method id and the argument array, then
 * hand the bytes to write, which sends them to one session or to all. rmiAndWait then blocks on
 * this object's monitor until replies with the same call id appear in the Sessions' responses
 * maps, or until a timer ends the wait. Repeated identical rmiAndWait calls are answered from a
 * per-participant cache. openMessageStream limits which classes an incoming message may contain,
 * and stopService and sessionFailed tear sessions down.
 */
package ru.belnotra.cardsdk.client.controller;

import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.games.multiplayer.Participant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.belnotra.cardsdk.android.R;
import ru.belnotra.cardsdk.android.bluetooth.BluetoothService;
import ru.belnotra.cardsdk.android.socialnetwork.ProfileManager;
import ru.belnotra.cardsdk.util.TickTimer;

public abstract class MultiPlayerManager {
	private static final String TAG = "MultiPlayerManager";

	public static final int MP_JOIN = 2;
	public static final int MP_CREATE_GAME = 1;

	public static final int MULTIPLAYER_BY_INTERNET_ID = 0;
	public static final int MULTIPLAYER_BY_BLUETOOTH_ID = 1;

	/**
	 * Call-type values written as the first byte of every message; RMI_AND_WAIT expects a reply
	 * carrying the same call id, RMI expects none.
	 */
	public static final int RMI_AND_WAIT = 0;
	public static final int RMI = 1;
	public static final int RMI_RESPONSE = 3;

	/**
	 * Total wait in milliseconds for rmiAndWait replies (90 s) and the tick interval (10 s), both
	 * passed to the TickTimer; each tick shows a waiting toast.
	 */
	private static final long TIMEOUT = 90000;
	private static final long TIMEOUT_TICK = 10000;

	/**
	 * Only these classes, the game's own (ru.belnotra) and arrays of them may be read from another
	 * player's message; any other type fails the message. Object and Serializable come as the
	 * element types of the argument arrays, Number as the superclass of the boxed numbers.
	 */
	private static final Set<String> MESSAGE_CLASSES = new HashSet<String>(Arrays.asList(
			"java.lang.Object", "java.io.Serializable", "java.lang.String",
			"java.lang.Number", "java.lang.Byte", "java.lang.Integer", "java.lang.Long",
			"java.lang.Float", "java.lang.Boolean", "java.util.ArrayList",
			"java.util.HashMap", "java.util.HashSet", "java.util.TreeSet"));


    /**
	 * для социальной сети, участник игры.
	 * Чтобы посмотреть имя\фамилию\фото учачтника, не нужно запрашивать в соц. сети.
	 */
	private HashMap<Integer, ProfileManager.Profile> remoteProfiles;

	/**
	 * Read through isMuliplayerGameInProgress and set through setMuliplayerGameInProgress, so the
	 * controller's keep-screen-on state is refreshed along with it.
	 */
	public boolean muliplayerGameInProgress;

	private GameScreenController mGsc;
	private int mpUserMode = MULTIPLAYER_BY_INTERNET_ID;

	/**
	 * Set by the timer's onFinish and checked by the rmiAndWait loop; reset to false before each
	 * new wait.
	 */
	private boolean cancel = false;

	/**
	 * Сессии участников по идентификатору участника (узлу назначения).
	 */
	private HashMap<String, Session> mSessions = new HashMap<String, Session>();

	/** Save what was transferred at rmiAndWait() call */
	private HashMap<String, SparseArray<Object[]>> mDatasCash = new HashMap<String, SparseArray<Object[]>>();

	/** Holding the result in response to rmiAndWait() */
	private HashMap<String, SparseArray<Object>> mResultsCash = new HashMap<String, SparseArray<Object>>();
	
	/**
	 * пользователь - я
	 */
	private String mMyId = null;
	
	/**
	 * серер - тот, кто создает игру и на его устройстве происходит основное управление игрой.
	 * Может быть null.
	 */
	private String mServerId = null;
	
	/**
	 * Timer of the wait in progress; rmiAndWait cancels any previous one first, so only the
	 * current wait's timer keeps waking the monitor.
	 */
	private TickTimer mTimer = null;


	public abstract int getId();
	
	public abstract void onActivityResult(int requestCode, int resultCode,
			Intent data);

	/**
	 * Сигнализируем, что требуется выключить сервис связи.
	 */
	public void onDestroyActivity() {
	}

	/**
	 * создание соединения
	 * @param session - 0-например для broadcast сообщения
	 * @return созданное соединение
	 */
	public abstract Session setupBluetoothService(int session);
	
	public void onCommandSelected(int command) {
	}

	public MultiPlayerManager(GameScreenController contoller) {
		mGsc = contoller;
	}
	
	public void clearDataCash() {
		mDatasCash.clear();
		mResultsCash.clear();
	}
	
	public HashMap<String, Session> getSessions() {
		return mSessions;
	}


	public HashMap<Integer, ProfileManager.Profile> getRemoteProfiles() {
		return remoteProfiles;
	}

	public void setRemoteProfiles(HashMap<Integer, ProfileManager.Profile> remoteProfiles) {
		this.remoteProfiles = remoteProfiles;
	}

	public boolean isMuliplayerGameInProgress() {
		return this.muliplayerGameInProgress;
	}
	
	public void showNetWaitDialog(boolean toShow) {
		Log.d(TAG, "showNetWaitDialog " + toShow);
	}
	
	public void setMuliplayerGameInProgress(boolean muliplayerGameInProgress) {
		this.muliplayerGameInProgress = muliplayerGameInProgress;
		// Lets the controller re-evaluate keeping the screen on now that the game state changed.
		mGsc.invalidateKeepScreenOn();
	}
	
	/**
	 * Broadcast calls pass a null participant, which is stored under the key "null" so broadcast
	 * results get a cache slot of their own.
	 */
	private static String getKeyCash(String participantId) {
		return participantId == null ? "null" : participantId;
	}

	/**
	 * Returns true when the same method was already called for this key with equal arguments and a
	 * result is stored. Example: a previous call stored [1, "a"] with a result, and a new call
	 * passes [1, "a"]; every element matches and the length is above zero, so it returns true.
	 * Calls with no arguments are therefore never answered from the cache.
	 */
	private boolean isCashed(String participantId, int mId, Serializable ...datas) {
		String key = getKeyCash(participantId);
		
		SparseArray<Object[]> prevSessionDatas = mDatasCash.get(key);
		SparseArray<Object> prevSessionResults = mResultsCash.get(key);
		if(prevSessionDatas != null && prevSessionResults != null) {
			Object[] prevDatas = prevSessionDatas.get(mId);
			Object prevResult = prevSessionResults.get(mId);
			boolean skeep = true;
			if(prevDatas != null && prevResult != null) {
				for(int i=0; i<prevDatas.length; i++) {
					// Assumes the new call passes at least as many arguments as the stored one,
					// since datas[i] is read for each stored index.
					Log.d(TAG, "prev=" + prevDatas[i] + " data=" + datas[i] + " == " + prevDatas[i].equals(datas[i]));
					if(!prevDatas[i].equals(datas[i])) {
						skeep = false;
						break;
					}
				}
				
				if(prevDatas.length > 0 && skeep) {
					Log.d(TAG, "rmiAndWait skeep");
					return true;
				}
			}
		}
		
		// On a miss, stores these arguments and makes sure both cache maps hold an entry for the
		// key; the later mResultsCash.get(key) calls in rmiAndWait rely on it.
		if(prevSessionDatas == null) {
			prevSessionDatas = new SparseArray<Object[]>();
			mDatasCash.put(key, prevSessionDatas);
		}
		prevSessionDatas.put(mId, datas);
		
		if(prevSessionResults == null) {
			prevSessionResults = new SparseArray<Object>();
			mResultsCash.put(key, prevSessionResults);
		}
		
		return false;
	}
	
	/**
	 * синхронный вызов удалённого метода с ожиданием ответа. (блокирующий вызов)
	 * @param participantId - идентификатор участника, null - вызов методов всем участникам.
	 * @param mId - идентификатор метода
	 * @param datas - аргументы
	 * @return ответ участника, карта ответов всех участников или false при ошибке
	 */
	public Object rmiAndWait(String participantId, int mId, Serializable ...datas) {
		// The monitor is held for the whole call, so two rmiAndWait or rmi calls never interleave;
		// wait() below releases it while blocked.
		synchronized (this) {
			
			Log.v(TAG, "rmiAndWait() mId=" + mId + " participantId=" + participantId);
			String threadName = Thread.currentThread().getName();
			// Only logs a warning when called off the game thread; the call still proceeds.
			if(!"game_thread".equals(threadName)) {
				Log.w(TAG, "rmiAndWait() Thread != GameThread" + threadName);
			}
			
			if(mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			
			Object result = null;
			
			// A cache hit returns the earlier reply without sending anything.
			if(isCashed(participantId, mId, datas)) {
				result = mResultsCash.get(getKeyCash(participantId)).get(mId);
			} else {
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(bos);
					// The millisecond clock, cut to an int, serves as the call id that replies
					// must carry back.
					int rmiId = (int) System.currentTimeMillis();
					oos.writeByte(RMI_AND_WAIT);
					oos.writeInt(rmiId);
					oos.writeInt(mId);
					oos.writeObject(datas);
					
					// Drops replies left over from earlier calls before sending.
					for(Session session : mSessions.values()) {
						session.responses.clear();
					}
					
					write(participantId, bos.toByteArray());
					oos.close();
					
					// Cleared before the timer starts, so a timeout from an earlier wait does not
					// end this one at once.
					cancel = false;
					HashMap<String, Object> responses = null;
					// Only a broadcast collects replies into a map keyed by participant id.
					if(participantId == null) {
						responses = new HashMap<String, Object>();
					}
					
					mTimer = new TickTimer(TIMEOUT, TIMEOUT_TICK) {

						@Override
						public void onTick(long elapsed) {
							Log.d(TAG, "onTick");
							onTickTimeout(participantId);
							// Wakes the loop on each tick so it re-checks for replies.
							synchronized (MultiPlayerManager.this) {
								MultiPlayerManager.this.notifyAll();
							}
						}

						@Override
						public void onFinish() {
							Log.d(TAG, "onFinish");
							// Ends the wait; the loop exits and the timeout is thrown as an
							// IOException.
							cancel = true;
							synchronized (MultiPlayerManager.this) {
								MultiPlayerManager.this.notifyAll();
							}
						}

						@Override
						public void onCancel() {
							Log.d(TAG, "onCancel");
						}
					};		
					
					mTimer.start();
					
					// Each pass takes any replies that have arrived, then waits for the next
					// notify from the timer or from elsewhere.
					while(!cancel) {
						if(participantId == null) {
							for(Session session : mSessions.values()) {
								if(session.responses.containsKey(rmiId)) {
									responses.put(session.participantId, session.responses.get(rmiId));
									session.responses.remove(Integer.valueOf(rmiId));
								}
							}
							
							// A broadcast completes only once every current session has replied;
							// the map of replies then becomes both the result and the cached
							// value.
							if(mSessions.size() == responses.size()) {
								mTimer.cancel();
								Log.v(TAG, "response ok (multi session)");
								result = responses;
								mResultsCash.get(getKeyCash(participantId)).put(mId, result);
								break;
							}
							
						} else {
							// With a named participant, only that session's replies are checked.
							Session session = mSessions.get(participantId);
							if(session == null){
								Log.e(TAG, "session not found " + participantId);
								mTimer.cancel();
								// Drops the cached entry for this method so the next identical
								// call is sent again rather than returning a stale result.
								mResultsCash.get(getKeyCash(participantId)).delete(mId);
								return false;
							}
							if(session.responses.containsKey(rmiId)) {
	
								Object response = session.responses.get(rmiId);
								session.responses.remove(Integer.valueOf(rmiId));
	
								mTimer.cancel();
								Log.v(TAG, "response ok (singl session) " + participantId);
								result = response;
								mResultsCash.get(getKeyCash(participantId)).put(mId, result);
								break;
							}
						}
						
						synchronized (this) {
							try {
								wait();
							} catch (InterruptedException e) {
							}
						}
					}
					
        			// Reached after the loop ends by timeout; the catch below handles it like any
        			// other failure.
        			if(cancel) {
        				throw new IOException("Time out");
        			}
				} catch (Throwable e) {
					// Every failure, including the timeout, reports the connection as failed,
					// stops the timer, clears this method's cached result and returns Boolean
					// false, so callers must tell false apart from a real reply.
					Log.e(TAG, "rmiAndWait error sessionId=" + participantId + " mId=" + mId, e);
					sessionFailed(participantId);
					if(mTimer != null) {
						mTimer.cancel();
					}			
					mResultsCash.get(getKeyCash(participantId)).delete(mId);
					return false;
				}
			}
			

			return result;
		}
	}
    
	/**
	 * удалённый вызов метода
	 * @param participantId - идентификатор участника, null - вызов методов всем участникам.
	 * @param mId - идентификатор метода
	 * @param datas - аргументы
	 */
	public synchronized void rmi(String participantId, int mId, Serializable ...datas) { 
        // Fire-and-forget call: the message is sent with the RMI type, no reply is awaited and
        // nothing is cached; a failure marks the session as failed.
        try {
        	Log.v(TAG, "rmi() mId = " + mId + " participantId=" + participantId);
			String threadName = Thread.currentThread().getName();
			if(!"game_thread".equals(threadName)) {
				Log.w(TAG, "rmi() Thread != GameThread" + threadName);
			}			
    		
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		ObjectOutputStream oos = new ObjectOutputStream(bos);
    		
    		int rmiId = (int) System.currentTimeMillis();
    		
    		oos.writeByte(RMI);
    		oos.writeInt(rmiId);
    		oos.writeInt(mId);
    		oos.writeObject(datas);
    		
    		write(participantId, bos.toByteArray());
    		oos.close();
    	} catch (Throwable e) {
			Log.e(TAG, "rmi error", e);
			sessionFailed(participantId);
			return;
		}

	}
	
	/**
	 * Wraps the input so deserialization rejects any class outside the allowed set before it is
	 * loaded.
	 */
	protected static ObjectInputStream openMessageStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				// Strips array prefixes and the trailing semicolon so object arrays are checked by
				// element type. Example: "[[Ljava.lang.String;" becomes "java.lang.String" and
				// passes; "[I" keeps its name and passes as a primitive array; "java.util.Date" is
				// thrown as InvalidClassException.
				String name = desc.getName().replaceAll("^\\[+L|;$", "");
				if (!name.matches("\\[+[ZBCSIJFD]") && !name.startsWith("ru.belnotra.")
						&& !MESSAGE_CLASSES.contains(name)) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in message");
				}
				return super.resolveClass(desc);
			}
		};
	}

    public synchronized void sendTextMessageToAll(String textMessage) {
    }

    public synchronized void sendMessage(byte[] buf, String recipientParticipantId){
    }
    
    public synchronized void sendMessage(byte[] buf, List<String> recipientParticipantIds){
    }

	public Participant getParticipant(String s) {
		return null;
	}
	
	public void prepareMPClient() {
	}

	public int getMpUserMode() {
		return mpUserMode;
	}
    public void setMpUserMode(int mpUserMode) {
		this.mpUserMode = mpUserMode;
	}

	/**
	 * A null target sends the bytes to every session that has a Bluetooth service; an unknown
	 * participant or a session without a service sends nothing.
	 */
	public void write(String targetParticipantId, byte[] out) {
		BluetoothService connectedBluetoothService;
		if(targetParticipantId == null) {
			for(Session session : mSessions.values()) {
				connectedBluetoothService = session.bluetoothService;
				if(connectedBluetoothService != null) {
					connectedBluetoothService.write(out);
				}
			}
			
			return;
		}
		
		Session session = mSessions.get(targetParticipantId);
		if(session != null) {
			connectedBluetoothService = session.bluetoothService;
			if(connectedBluetoothService != null) {
				connectedBluetoothService.write(out);
			}			
		}
	}
    
	public boolean isSetupBluetoothService(int session) {
		// With 0, reports whether any session has a Bluetooth service set.
		if(session == 0) {
			for(Session s : mSessions.values()) {
				BluetoothService connectedBluetoothService = s.bluetoothService;
				if(connectedBluetoothService != null) {
					return true;
				}
			}
			
			return false;
		}
		
		Session s = mSessions.get(session);
		if(s != null) {
			BluetoothService connectedBluetoothService = s.bluetoothService;
			return connectedBluetoothService != null;
		}
		
		return false;
	}

	/**
	 * A null target stops every session's service, clears all sessions and returns to internet
	 * mode with no game in progress. Stopping one participant does the same reset only when it was
	 * the last session left.
	 */
	public void stopService(String targetParticipantId) {
		if(targetParticipantId == null) {
			setMpUserMode(MultiPlayerManager.MULTIPLAYER_BY_INTERNET_ID);
			setMuliplayerGameInProgress(false);
			
			BluetoothService connectedBluetoothService;
			for(Session session : mSessions.values()) {
				connectedBluetoothService = session.bluetoothService;
				if(connectedBluetoothService != null) {
					connectedBluetoothService.stop();
				}
			}
			mSessions.clear();
			setMpUserMode(MultiPlayerManager.MULTIPLAYER_BY_INTERNET_ID);
			setMuliplayerGameInProgress(false);
			
			return;
		}
		
		Session session = mSessions.get(targetParticipantId);
		if(session != null) {
			BluetoothService connectedBluetoothService = session.bluetoothService;
			if(connectedBluetoothService != null) {
				connectedBluetoothService.stop();
			}
			
			mSessions.remove(targetParticipantId);
			if(mSessions.size() == 0) {
				setMpUserMode(MultiPlayerManager.MULTIPLAYER_BY_INTERNET_ID);
				setMuliplayerGameInProgress(false);
			}
		}
	}

    public void leaveRoom() {
    }

	/**
	 * Reports a connection failure to one session's Bluetooth service, or to every session's when
	 * the id is null; an unknown id is ignored.
	 */
	public void sessionFailed(String sessionId) {
		if(sessionId == null) {
			for (Session session : mSessions.values()) {
				session.bluetoothService.connectionFailed();	
			}			
		} else {
			Session session = this.mSessions.get(sessionId);
			if (session != null) {
				session.bluetoothService.connectionFailed();
			}
		}
		
	}
	
	/**
	 * Called on each tick of an rmiAndWait timer to tell the player that replies are still
	 * awaited.
	 */
	protected void onTickTimeout(String targetParticipantId) {
		mGsc.showToast(mGsc.getActivity().getString(R.string.gms_game_rmi_and_wait_responses));
	}
	
	public boolean isServiceState(int session, int state) {
		// With 0, compares the state of the first session found with a service, in HashMap
		// iteration order; false when there is none.
		if(session == 0) {
			for (Session s : mSessions.values()) {
				BluetoothService connectedBluetoothService = s.bluetoothService;
				if(connectedBluetoothService != null) {
					return connectedBluetoothService.getState() == state;
				}
			}
			return false;
		}
		
		Session s = mSessions.get(session);
		if(s != null) {
			BluetoothService connectedBluetoothService = s.bluetoothService;
			return connectedBluetoothService != null ? connectedBluetoothService.getState() == state : false;
		}
		return false;
	}
	
    public void startConnectionService() {
    }
	
	public void onSignInSucceeded() {
	}

	
	public String getMyId() {
		return mMyId;
	}

	public void setMyId(String mMyId) {
		this.mMyId = mMyId;
	}

	public String getServerId() {
		return mServerId;
	}

	public void setServerId(String pServerId) {
		this.mServerId = pServerId;
	}


	/**
	 * One connected peer: its Bluetooth link, device details, profile and the replies received for
	 * pending rmiAndWait calls, keyed by call id.
	 */
	public static class Session {
		/**
		 * Shared by all sessions in the process, so default participant ids run "1", "2", "3" and
		 * so on, and are never reused.
		 */
		private static int sessionCount = 1;
		
		/** идентфикатор соединения */
		public int num;

		/** 
		 * участник игры. Чтобы получить его Имя\Фамилию\Фото и т.п. не нужно обращаться к соц. сети
		 */
		public ProfileManager.Profile profile;

		/** умный идентификатор участника (например это id в соц. сети) */
		public int smartId;
		
		/** 
		 * Идентификатор игрового участника
		 */
		public String participantId = null;

		public BluetoothService bluetoothService = null;
		public String mConnectedDeviceName = null;
		public String mConnectedDeviceAddres = null;
		
		/** Holding the results rmi */
		public HashMap<Integer, Object> responses = new HashMap<Integer, Object>();
		
		public Session() {
			participantId = String.valueOf(sessionCount++);
		}
		
	}
    
    
}
