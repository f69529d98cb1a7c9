/*
 * Shows a chat screen with a list of message bubbles, an optional text input row and a title. The
 * send button passes any non-empty text to the controller returned by
 * ChatFragmentController.getInstance. The public setters may be called before the view exists or
 * from another thread. enableInputText and setTitle store their value in a field, and every setter
 * posts its view update through mHandler. onCreateView applies the stored title and input flag
 * when it builds the view. Once the activity is created, the fragment asks the controller to
 * restore earlier messages.
 */
package ru.belnotra.atlas.android.activities.chat;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.android.socialnetwork.MessageItem;
import ru.belnotra.cardsdk.util.Utilites;

/**
 * Класс который показывает все взаимодействие
 * с пользователем.
 */
public class ChatInteractionFragment extends Fragment {

	private static final String TAG = "ChatInteractionFragment";
	
	// Обновление UI из других потоков
	private Handler mHandler;
	
	// Компонент для вывода сообщений
	private ListView mListMessages;
	private MessageListAdapter mMessageListAdapter;
	
	private View mInputTextCont;
	private boolean mEnableInputText;
	
	private ChatFragmentController mCfc;
	
	private CharSequence mTitle;
	private TextView mTitleText;
	private EditText mSendText;
	
	public ChatInteractionFragment() {
		// The Handler is bound to the looper of the thread that constructs the fragment, so every
		// posted update runs on that thread.
		mHandler = new Handler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		mCfc = ChatFragmentController.getInstance();
		
		View v = inflater.inflate(R.layout.chat_interaction_fragment, container, false);
		
		mListMessages = (ListView)v.findViewById(R.id.listMessages);
		mMessageListAdapter = new MessageListAdapter(getActivity());
		mListMessages.setAdapter(mMessageListAdapter);
		
		mInputTextCont = v.findViewById(R.id.inputTextCont);
		// A post from enableInputText made before the view existed found a null container and did
		// nothing, so the stored flag is applied here.
		mInputTextCont.setVisibility(mEnableInputText ? View.VISIBLE : View.GONE);
		
		mTitleText = (TextView)v.findViewById(R.id.titleText);
		
		mSendText = (EditText)v.findViewById(R.id.sendText);
		
		ImageButton send = (ImageButton)v.findViewById(R.id.send);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				String text = mSendText.getText().toString();
				// Empty or null text is ignored. Otherwise the field is cleared before the text
				// goes to the controller.
				if(Utilites.isEmptyOrNull(text) == false) {
					mSendText.setText(null);
					mCfc.sendMessage(text);
				}
			}
		});
		
		// Applies a title set before the view was created, for the same reason as the input flag
		// above.
		mTitleText.setText(mTitle);
		
		return v;
	}
	
	public void enableInputText(boolean enable) {
		mEnableInputText = enable;
		// The runnable reads mEnableInputText when it runs, so after several quick calls every
		// post applies the last value.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mInputTextCont != null) {
					mInputTextCont.setVisibility(mEnableInputText ? View.VISIBLE : View.GONE);
				}
			}
		});
	}
	
	public void setTitle(final CharSequence text) {
		mTitle = text;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mTitleText != null) {
					// Sets the captured text, not mTitle.
					mTitleText.setText(text);
				}
			}
		});
	}
	
	public void addMessage(final MessageItem item) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// ArrayAdapter.add notifies the ListView by default, so the new row appears
				// without an explicit notifyDataSetChanged.
				mMessageListAdapter.add(item);
				mListMessages.invalidate();
			}
		});
	}
	
	public void addMessages(final MessageItem ...item) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mMessageListAdapter.addAll(item);
				mListMessages.invalidate();
			}
		});
	}
	
	public void removeMessages() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mMessageListAdapter.clear();
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// History is requested only once the activity exists, after onCreateView has built the
		// adapter that addMessage feeds.
		mCfc.restoreMessages(500);
	}
	
	/**
	 * The layout given to super is only a default. getView always inflates the chat row layout
	 * itself.
	 */
	public static class MessageListAdapter extends ArrayAdapter<MessageItem> {
		private final LayoutInflater mInflater;
		
		public MessageListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MessageItem item = getItem(position);
			View view;
			
			if(convertView == null) {
				// A recycled row may have shown the other direction, so both halves have their
				// visibility set on every call.
				view = mInflater.inflate(R.layout.list_item_chat_inmessage, parent, false);
			} else {
				view = convertView;
			}
			
			// Outgoing messages (incoming is false) use the right-hand text2/icon2 views. Incoming
			// messages use the left-hand text/icon views.
			boolean outMessage = (item.incoming == false);
			TextView text;
			
			if(outMessage == true) {
				view.findViewById(R.id.item_right).setVisibility(View.VISIBLE);
				view.findViewById(R.id.item_left).setVisibility(View.GONE);
				text = (TextView)view.findViewById(R.id.text2);
				ImageView iv = (ImageView)view.findViewById(R.id.icon2);
				iv.setImageDrawable(item.avatar);
			} else {
				view.findViewById(R.id.item_right).setVisibility(View.GONE);
				view.findViewById(R.id.item_left).setVisibility(View.VISIBLE);
				text = (TextView)view.findViewById(R.id.text);
				ImageView iv = (ImageView)view.findViewById(R.id.icon);
				iv.setImageDrawable(item.avatar);
			}
			
			text.setText(item.text);
			return view;
		}
	}
	
}
