/*
 * Stores chat messages in a concurrent map keyed by each message's unique id and finds the
 * earliest or latest of them by scanning every entry. Each scan parses the timestamp string as a
 * long, skips messages whose timestamp is empty, and returns null when nothing qualifies. Some
 * scans also require hasNormalSeqNO. Some methods are synchronized on the pool, but addOneMessage
 * and removeOneMessage use the map's own locking, so a scan may run while entries are added or
 * removed.
 */
package app.im.module;

import app.utils.Logger;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessagePool extends ConcurrentHashMap<String, ChatMessage>{

	private String tag="MessagePool";
	
	/**
	 * A message with the same unique id as a stored one replaces it.
	 */
	public void addOneMessage(ChatMessage msg)
	{
		// Messages that are null or lack a unique id are logged and not stored.
		if( msg == null || TextUtils.isEmpty(msg.getUniqueId()))
		{
			Logger.w(tag, "msg item is null"+msg);
			return ;
		}
		put(msg.getUniqueId(), msg);
	}
	
	public synchronized ChatMessage getOneMessage(String uniqueId)
	{
		return get(uniqueId);
	}
	
	public void removeOneMessage(String uniqueId)
	{
		remove(uniqueId);
	}
	
	public synchronized ChatMessage getOldestMessage()
	{
		ChatMessage oldChMsg = null;
		long oldTime = -1;
		long messageTime = -1;

		// The value -1 marks "no candidate yet", so the first timestamped message becomes the
		// baseline. For timestamps "300", "100", "200" the message with 100 is returned.
		for (Iterator iter = entrySet().iterator(); iter.hasNext();)
		{
			  Map.Entry entry = (Map.Entry) iter.next();
			  
			  final ChatMessage chMsg = (ChatMessage) entry.getValue();
			  
			  if(TextUtils.isEmpty(chMsg.getTimestamp()))
				  continue;
			  try {

				  messageTime = Long.parseLong(chMsg.getTimestamp());

			  } catch (NumberFormatException e) {
				  // A parse failure is printed and the loop goes on to the comparison below.
				  e.printStackTrace();
			  }

			  if(oldTime == -1)
			   {
				   oldTime = messageTime;
				   oldChMsg = chMsg;
			   }
			   else if(oldTime > messageTime)
			   {
				   oldTime = messageTime;
				   oldChMsg = chMsg;
			   }
        }

		return oldChMsg;
	}

	public synchronized ChatMessage getOldestMessageExceptTips()
	{
		ChatMessage oldChMsg = null;
		long oldTime = -1;
		long messageTime = -1;

		for (Iterator iter = entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();

			final ChatMessage chMsg = (ChatMessage) entry.getValue();

			if(TextUtils.isEmpty(chMsg.getTimestamp()))
				continue;
			try {

				messageTime = Long.parseLong(chMsg.getTimestamp());

			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// Messages without hasNormalSeqNO never become candidates, so a pool holding only such
			// messages yields null.
			if(oldTime == -1 && chMsg.hasNormalSeqNO())
			{
				oldTime = messageTime;
				oldChMsg = chMsg;
			}
			else if(oldTime > messageTime && chMsg.hasNormalSeqNO())
			{
				oldTime = messageTime;
				oldChMsg = chMsg;
			}
		}

		return oldChMsg;
	}

	/**
	 * Ranks by parsed timestamp, not by any sequence number, with the same candidate rule as
	 * getOldestMessageExceptTips; this method is not synchronized.
	 */
	public ChatMessage getSmallestSeqNOMessage()
	{
		ChatMessage oldChMsg = null;
		long oldTime = -1;
		long messageTime = -1;
		
		for (Iterator iter = entrySet().iterator(); iter.hasNext();)
		{
		   Map.Entry entry = (Map.Entry) iter.next();
		   ChatMessage val = (ChatMessage) entry.getValue();
		   
		   if(TextUtils.isEmpty(val.getTimestamp()))
			   continue;
		   try {
			   
			   messageTime = Long.parseLong(val.getTimestamp());
			   
		   } catch (NumberFormatException e) {
				e.printStackTrace();
		   }

		   if(oldTime == -1 && val.hasNormalSeqNO())
		   {
			   oldTime = messageTime;
			   oldChMsg = val;
		   }
		   else if(oldTime > messageTime && val.hasNormalSeqNO())
		   {
			   oldTime = messageTime;
			   oldChMsg = val;
		   }
        }

		return oldChMsg;
	}

	public ChatMessage getNewestMessage()
	{
		
		ChatMessage newestChMsg = null;
		long newestTime = -1;
		long messageTime = -1;
		
		for (Iterator iter = entrySet().iterator(); iter.hasNext();)
		{
		   Map.Entry entry = (Map.Entry) iter.next();
		   ChatMessage val = (ChatMessage) entry.getValue();
		   
		   if(TextUtils.isEmpty(val.getTimestamp()))
			   continue;

		   try {
			   
			   messageTime = Long.parseLong(val.getTimestamp());
			   
		   } catch (NumberFormatException e) {
				e.printStackTrace();
		   }

		   // The strict comparison below means that, among equal timestamps, the first one met in
		   // iteration order is kept.
		   if(newestTime == -1)
		   {
			   newestTime = messageTime;
			   newestChMsg = val;
		   }
		   else if(newestTime < messageTime)
		   {
			   newestTime = messageTime;
			   newestChMsg = val;
		   }
        }

        return newestChMsg;
    }

	public ChatMessage getBiggestSeqNOMessage()
	{
	    ChatMessage newestChMsg = null;
	    long newestTime = -1;
	    long messageTime = -1;

	    for (Iterator iter = entrySet().iterator(); iter.hasNext();)
	    {
		   Map.Entry entry = (Map.Entry) iter.next();
		   ChatMessage val = (ChatMessage) entry.getValue();

		   if(TextUtils.isEmpty(val.getTimestamp()))
			   continue;
		   // This parse has no try block, so a non-numeric timestamp throws NumberFormatException
		   // out of the method.
		   messageTime = Long.parseLong(val.getTimestamp());

		   if(newestTime == -1 && val.hasNormalSeqNO())
		   {
			   newestTime = messageTime;
			   newestChMsg = val;
		   }
		   else if(newestTime < messageTime && val.hasNormalSeqNO())
		   {
			   newestTime = messageTime;
			   newestChMsg = val;
		   }
        }

	    return newestChMsg;
	}

	/**
	 * Counts every stored message, including those the scans skip.
	 */
	public int getMessageCount()
	{
		return size();
	}
}
