/*
 * Shows the chat for one task and one counterpart, keeps it in step with the server, and lets the
 * user send, resend or delete messages. onCreateView reads the task and person guids from the
 * arguments and looks them up in the shared CMData store; onViewCreated wires the views, loads
 * stored messages, marks them read and starts polling. Every server reply is written into CMData's
 * message map by guid, saved to the messages file, and the list is rebuilt from the store. A
 * static Handler and Runnable drive the poll loop, and onDestroy nulls them to end it.
 */
package fragments;

import adapters.CMMessagesAdapter;

import analytics.Analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cylaro.CMMessage;
import cylaro.CMTask;

import com.loopj.android.http.AsyncHttpResponseHandler;

import data.CMData;
import data.Fonts;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import other.Functions;
import other.RequestClient;
import other.RequestParamsCreator;

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class ChatFragment extends Fragment {
	Activity activity;
	TextView textClose;
	TextView textPerson;
	TextView textTask;
	TextView textSend;
	EditText editMessage;
	ListView listMessages;
	
	CMData cmData;
	
	/**
	 * Filled from the fragment arguments in onCreateView; the guids select the task and the
	 * counterpart, and isInc chooses which CMData maps they are looked up in.
	 */
	String todoGuid;
	boolean isInc;
	String personGuid;
	
	CMTask task;
	String name;
	
	ArrayList<CMMessage> messages;
	CMMessagesAdapter adapter;
	
	/**
	 * Holds the message most recently composed or picked for a single resend; the send listener
	 * and the neutral dialog button both assign it.
	 */
	CMMessage message;
	
	/**
	 * Static so the close button, onDestroy and the poll handlers all reach the same pair; a null
	 * value tells the poll handlers not to schedule another poll.
	 */
	public static Handler chatHandler;
	public static Runnable chatRunnable;
	
	public interface OnMarkedAsRead {
		public void onMarkedAsRead();
	}
	
	/**
	 * Public so a host can register it; the mark-as-read success handler calls it after refreshing
	 * the list.
	 */
	public OnMarkedAsRead messageMarkedAsReadListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((Analytics) getActivity().getApplication()).sendTrackEvent("ChatScreen");
		
		activity = getActivity();
		cmData = CMData.getInstance(activity);
		
		View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
		
		// "is_inc" defaults to false when absent, so the task and person are then looked up as
		// outgoing.
		todoGuid = getArguments().getString("task_guid");
		isInc = getArguments().getBoolean("is_inc", false);
		personGuid = getArguments().getString("person_guid");
		
		task = cmData.getTaskByGuid(isInc, todoGuid);
		// For an incoming task the counterpart is taken from the boss map by its title, otherwise
		// from the person map by its text; either lookup needs personGuid to be present in that
		// map.
		name = isInc ? cmData.getBossMap().get(personGuid).getTitle() : cmData.getPersonMap().get(personGuid).getText();
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		textClose = (TextView)view.findViewById(R.id.text_close);
        textPerson = (TextView)view.findViewById(R.id.text_person);
        textTask = (TextView)view.findViewById(R.id.text_task);
        textSend = (TextView)view.findViewById(R.id.text_send);
        editMessage = (EditText)view.findViewById(R.id.edit_message);
        
        // Every text view here uses the same regular font from the Fonts singleton.
        textClose.setTypeface(Fonts.getInstance(activity.getApplicationContext()).getRegularFont());
        textClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pending poll is cancelled first; on a phone the chat is its own activity and is
				// finished, on a tablet the panel is hidden.
				if (chatHandler != null) {
					chatHandler.removeCallbacks(chatRunnable);
				}
				if (Functions.isPhone) {
					getActivity().finish();
				} else {
					((TaskListActivityTablet)getActivity()).hideFragmentHolder();
					((TaskListActivityTablet)getActivity()).hideFragmentsRL();
					
					Functions.hideKeyboard(getActivity());
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

				}
			}
		});
        textPerson.setTypeface(Fonts.getInstance(activity.getApplicationContext()).getRegularFont());
        textTask.setTypeface(Fonts.getInstance(activity.getApplicationContext()).getRegularFont());
        textSend.setTypeface(Fonts.getInstance(activity.getApplicationContext()).getRegularFont());
        editMessage.setTypeface(Fonts.getInstance(activity.getApplicationContext()).getRegularFont());
        
        textSend.setOnClickListener(sendClickListener);
        
        listMessages = (ListView)view.findViewById(R.id.list_messages);
        listMessages.setOnItemClickListener(itemClickListener);
        // Runs after listMessages is assigned, because setMessages sets its adapter.
        setMessages();
        
        chatHandler = new Handler();
        chatRunnable = new Runnable() {
        	public void run() {
				// Asks only for messages after the newest one shown. With loaded ids 5, 9, 12 the
				// from_id is "12"; with an empty list it is "0", which requests the whole history.
				RequestClient client = new RequestClient(
						true, getString(R.string.path_message),
						new RequestParamsCreator(
								"todo_id", ""+task.getId(),
								"from_id", messages.size() == 0 ? "0" : ""+messages.get(messages.size() - 1).getId())
						.getParams(),
						pollResponseHandler,
						activity);
				client.get();
        	}
        };
        
        // The first poll runs at once; later polls are posted only from pollResponseHandler, so at
        // most one poll request is in flight.
        chatHandler.post(chatRunnable);
        
        // Resize mode shrinks the layout above the keyboard so the input field stays visible; the
        // close button sets pan mode again on a tablet.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	@Override
	public void onDestroy() {
		// Removing the callback drops a queued poll, and nulling both fields makes any reply still
		// in flight skip its repost.
		if (chatHandler != null && chatRunnable != null) {
			chatHandler.removeCallbacks(chatRunnable);
		}
		chatRunnable = null;
		chatHandler = null;
		super.onDestroy();
	}
	
	private void setMessages() {
		textPerson.setText(name);
		textTask.setText(task.getText());
		messages = cmData.getMessagesByTaskGuid(todoGuid);
    	adapter = new CMMessagesAdapter(messages, activity.getApplicationContext());
    	listMessages.setAdapter(adapter);
    	// Selecting a position equal to the item count moves the list to its last message.
    	listMessages.setSelection(adapter.getCount());
    	
    	markAsRead();
	}
	
	/**
	 * Flags every unread message as read locally and sends one PUT per such message, naming it by
	 * its guid, then saves the messages file once.
	 */
	private void markAsRead() {
		for (CMMessage message: messages) {
    		// Already read messages are skipped, so reopening a chat sends no repeat requests.
    		if (!message.isRead()) {
    			message.setRead(true);
    			RequestClient client = new RequestClient(true,
    					getString(R.string.path_message),
    					new RequestParamsCreator("unread","0", "guid", message.getGuid()).getParams(), markedAsReadHandler, getActivity());
    			client.put();
    		}
    	}
		
		cmData.rewriteMessagesFile();
		
		// On a tablet the host activity is asked to refresh its notification state after the local
		// flags change.
		if (!Functions.isPhone) {
			((TaskListActivityTablet)activity).updateNotificationState();
		}
	}
	
	/**
	 * A new handler is built for each request and captures the message it sent, so a failure marks
	 * that exact message even if the shared message field has since moved on.
	 */
	AsyncHttpResponseHandler saveMessageResponseHandler(final CMMessage sent) { return new AsyncHttpResponseHandler() {
		
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			
			try {
				JSONObject ans = new JSONObject(new String(responseBody));
				JSONObject data = ans.getJSONObject("data");
				// Only status 200 and 201 update the store; other success codes leave it
				// unchanged.
				switch (statusCode) {
				case 200:
				case 201:
					JSONObject mess = data.getJSONObject("message");
					// The server sends created_at in seconds and it is stored in milliseconds,
					// e.g. 1700 becomes 1700000. unread equal to 0 means read, and the status is
					// set to sent.
					CMMessage newMessage = new CMMessage(
							mess.getInt("id"),
							mess.getString("guid"),
							mess.getLong("created_at") * 1000,
							mess.getInt("is_out") == 1,
							mess.getInt("unread") == 0,
							mess.getString("sender_guid"),
							mess.getString("sender_name"),
							mess.getString("sender_type"),
							CMMessage.STATUS_SEND,
							mess.getString("text"),
							mess.getString("todo_guid"),
							mess.getInt("todo_id"),
							mess.getInt("sender_id"));
					
					// The POST carried the local guid, so replacing the entry by that guid swaps
					// the local sending copy for the server copy.
					cmData.getMessageMap().remove(newMessage.getGuid());
					cmData.getMessageMap().put(newMessage.getGuid(), newMessage);
					
					cmData.rewriteMessagesFile();
					// The list is rebuilt from the store instead of patched, so ordering comes
					// from getMessagesByTaskGuid.
					messages = cmData.getMessagesByTaskGuid(todoGuid);
			    	adapter = new CMMessagesAdapter(messages, activity.getApplicationContext());
			    	listMessages.setAdapter(adapter);
			    	listMessages.setSelection(adapter.getCount());
			    	break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// Marks the message this request sent or resent; item taps on status -1 offer resend.
			sent.setStatus(CMMessage.STATUS_NOT_SEND);
			cmData.rewriteMessagesFile();
			adapter.notifyDataSetChanged();
		}
	}; }
	
	View.OnClickListener sendClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Text is trimmed first; empty or whitespace-only input sends nothing.
			if (editMessage.getText().toString().trim().length() > 0) {
				message = new CMMessage(
						editMessage.getText().toString().trim(),
						todoGuid,
						task.getId());
				
				editMessage.setText("");
				
				// The message is stored as sending and saved before the request, so it appears at
				// once and is still on file if the request fails.
				message.setStatus(CMMessage.STATUS_SENDING);
				cmData.getMessageMap().put(message.getGuid(), message);
				cmData.rewriteMessagesFile();
				messages = cmData.getMessagesByTaskGuid(todoGuid);
		    	adapter = new CMMessagesAdapter(messages, activity.getApplicationContext());
		    	listMessages.setAdapter(adapter);
		    	listMessages.setSelection(adapter.getCount());
				
				// Sent as a POST with the text, the local guid and the task id; the guid lets the
				// reply replace the local copy.
				RequestClient client = new RequestClient(
						true, getString(R.string.path_message),
						new RequestParamsCreator(
								"text", message.getText(),
								"guid", message.getGuid(),
								"todo_id", ""+message.getTodoId())
						.getParams(),
						saveMessageResponseHandler(message),
						getActivity());
				client.post();
			}
		}
	};
	
	AsyncHttpResponseHandler pollResponseHandler = new AsyncHttpResponseHandler() {
		
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			try {
				JSONObject ans = new JSONObject(new String(responseBody));
				JSONObject data = ans.getJSONObject("data");
				switch (statusCode) {
				case 200:
				case 201:
					// Each returned message is upserted by guid; an empty array leaves the store
					// as it was but still rebuilds the list and reschedules.
					JSONArray newMessages = data.getJSONArray("messages");
					for (int i = 0; i < newMessages.length(); i++) {
						JSONObject mess = newMessages.getJSONObject(i);
						CMMessage newMessage = new CMMessage(
								mess.getInt("id"),
								mess.getString("guid"),
								mess.getLong("created_at") * 1000,
								mess.getInt("is_out") == 1,
								mess.getInt("unread") == 0,
								mess.getString("sender_guid"),
								mess.getString("sender_name"),
								mess.getString("sender_type"),
								CMMessage.STATUS_SEND,
								mess.getString("text"),
								mess.getString("todo_guid"),
								mess.getInt("todo_id"),
								mess.getInt("sender_id"));
						
						cmData.getMessageMap().remove(newMessage.getGuid());
						cmData.getMessageMap().put(newMessage.getGuid(), newMessage);
					}
					
					cmData.rewriteMessagesFile();
					messages = cmData.getMessagesByTaskGuid(todoGuid);
			    	adapter = new CMMessagesAdapter(messages, activity.getApplicationContext());
			    	// The first visible row and its pixel offset are read before the adapter
			    	// changes, e.g. row 3 scrolled 20 px above the top gives index 3 and top -20.
			    	int index = listMessages.getFirstVisiblePosition();
			    	View v = listMessages.getChildAt(0);
			    	int top = (v == null) ? 0 : v.getTop();
			    	
			    	// Measured against the old adapter: if the last row was on screen the list
			    	// follows new messages to the bottom, otherwise the saved row and offset are
			    	// restored.
			    	boolean isListInEnd = listMessages.getLastVisiblePosition() == (listMessages.getCount() - 1);
			    	listMessages.setAdapter(adapter);
			    	if (isListInEnd)
			    		listMessages.setSelection(adapter.getCount());
			    	else
			    		listMessages.setSelectionFromTop(index, top);
			    	
					// polling stops once the fragment is destroyed
					if (chatHandler != null && chatRunnable != null) {
						chatHandler.postDelayed(chatRunnable, 5000);
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// A failed poll still schedules the next one after 5 seconds, so a brief network error
		// does not stop polling.
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			if (chatHandler != null && chatRunnable != null) {
				chatHandler.postDelayed(chatRunnable, 5000);
			}
		};
	};
	
	AsyncHttpResponseHandler markedAsReadHandler = new AsyncHttpResponseHandler() {
		
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			try {
				JSONObject ans = new JSONObject(new String(responseBody));
				JSONObject data = ans.getJSONObject("data");
				switch (statusCode) {
				case 200:
				case 201:
					JSONObject mess = data.getJSONObject("message");
					// The read flag comes from is_read equal to 1 here, while the other parsers
					// test unread equal to 0.
					CMMessage newMessage = new CMMessage(
							mess.getInt("id"),
							mess.getString("guid"),
							mess.getLong("created_at") * 1000,
							mess.getInt("is_out") == 1,
							mess.getInt("is_read") == 1,
							mess.getString("sender_guid"),
							mess.getString("sender_name"),
							mess.getString("sender_type"),
							CMMessage.STATUS_SEND,
							mess.getString("text"),
							mess.getString("todo_guid"),
							mess.getInt("todo_id"),
							mess.getInt("sender_id"));
					
					cmData.getMessageMap().remove(newMessage.getGuid());
					cmData.getMessageMap().put(newMessage.getGuid(), newMessage);
					
					cmData.rewriteMessagesFile();
					messages = cmData.getMessagesByTaskGuid(todoGuid);
			    	adapter = new CMMessagesAdapter(messages, activity.getApplicationContext());
			    	listMessages.setAdapter(adapter);
			    	listMessages.setSelection(adapter.getCount());
			    	// No host sets messageMarkedAsReadListener, so it is called only when set.
			    	if (messageMarkedAsReadListener != null) {
			    		messageMarkedAsReadListener.onMarkedAsRead();
			    	}
			    	break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// Failure only defers to the base class; the local read flag set in markAsRead stays
			// true.
			super.onFailure(statusCode, headers, responseBody, error);
		};
	};
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {
			// Only messages with the not-sent status open the dialog; taps on other rows do
			// nothing.
			if (messages.get(position).getStatus() == CMMessage.STATUS_NOT_SEND) {
				AlertDialog dialog = new AlertDialog.Builder(activity).create();
				dialog.setMessage(getString(R.string.resend_title));
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.resend_all_messages), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Every not-sent message in the current list is set to sending and posted
						// with its own handler, so each failure is tracked separately.
						for (CMMessage message: messages) {
							if (message.getStatus() == CMMessage.STATUS_NOT_SEND) {
								message.setStatus(CMMessage.STATUS_SENDING);
								adapter.notifyDataSetChanged();
								
								RequestClient client = new RequestClient(
										true, getString(R.string.path_message),
										new RequestParamsCreator(
												"text", message.getText(),
												"guid", message.getGuid(),
												"todo_id", ""+message.getTodoId())
										.getParams(),
										saveMessageResponseHandler(message),
										getActivity());
								client.post();
							}
						}
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.delete_message), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The message is removed from the local store and file only; no request is
						// made here.
						cmData.getMessageMap().remove(messages.get(position).getGuid());
						cmData.rewriteMessagesFile();
						messages = cmData.getMessagesByTaskGuid(todoGuid);
				    	adapter = new CMMessagesAdapter(messages, activity.getApplicationContext());
				    	listMessages.setAdapter(adapter);
				    	// The list is rebuilt and scrolled smoothly to its end after the removal.
				    	listMessages.smoothScrollToPosition(adapter.getCount());
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.resend_message), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the tapped message is resent; it is also stored in the shared
						// message field.
						message = messages.get(position);
						message.setStatus(CMMessage.STATUS_SENDING);
						adapter.notifyDataSetChanged();
						
						RequestClient client = new RequestClient(
								true, getString(R.string.path_message),
								new RequestParamsCreator(
										"text", message.getText(),
										"guid", message.getGuid(),
										"todo_id", ""+message.getTodoId())
								.getParams(),
								saveMessageResponseHandler(message),
								getActivity());
						client.post();
					}
				});
				dialog.setCancelable(true);
				dialog.show();
			}
		}
	};
}
