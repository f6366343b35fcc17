package app.im.ui.view;

import app.im.AppContext;
import app.im.R;
import ak.im.listener.MessageClickListener;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.IMMessage;
import app.im.module.ProgressItem;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.ImageLoadTask;
import ak.im.ui.activity.NewUnStableChatActivity;
import app.utils.ConvertUtils;
import app.utils.DateUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds chat messages into RecyclerView rows. Each kind of message has its own holder, and the
 * click listeners are set from outside before rows are bound.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.BaseViewHolder> {
    
    private LayoutInflater inflater;
    private List<ProgressItem> messages;
    private String chatType;
    private Context context;
    //message body long click listener
    private View.OnLongClickListener longClickListener = null;
    
    //avatar long click listener
   	private View.OnLongClickListener avatarLongClickListener = null;
    
  //left Avatar click listener
    private MessageClickListener leftAvatarClickListener = null;
    
  //right Avatar click listener
    private MessageClickListener rightAvatarClickListener = null;
    
   //left audio click listener
    private MessageClickListener audioClickListener = null;

    //right audio click listener
    private MessageClickListener audioClickListener2 = null;
    
    //video click listener
   	private MessageClickListener videoClickListener = null;
   	
   	//image click listener
       private MessageClickListener imageClickListener = null;
       //file click listener
           private MessageClickListener fileClickListener = null;

       //left burn click listener
           private MessageClickListener burnClickListener = null;
                 
       //right burn click listener
           private MessageClickListener burnClickListener2 = null;
           
           //resend click listener
           private MessageClickListener resendClickListener = null;
           
           //receipt click listener
           private MessageClickListener receiptClickListener = null;
           
           //card click listener
           private MessageClickListener cardClickListener = null;
           
           //article click listener
           private MessageClickListener articleClickListener = null;

           //share web click listener
           private MessageClickListener appArticleClickListener = null;
           
           //vote click listener
           private MessageClickListener voteClickListener = null;
           
           //refhead long click listener
           private View.OnLongClickListener refHeadLongClickListener = null;
           
           private MessageClickListener reviewClickListener = null;
           
           //class  holder
               public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
                   /**
                    * The holder keeps the view type it was created with, so a bind method can tell
                    * which layout it holds.
                    */
                   int position;
                   public String key;
                   //view type
                   int viewType;
                   public BaseViewHolder(View itemView, int viewType) {
                       super(itemView);
                       this.viewType = viewType;     
                   }
                   
               }
      
      /**
       * Holds the views of a shared web page row. The fields are filled where the row is inflated,
       * and bindWebShareMessage expects them all set.
       */
      class WebShareHolder extends ItemViewHolder{
          
          private ImageView avatarView;
          private TextView receiptText;
          private ImageView failedImage;
          private ImageView progressImage;
          private ImageView encryptIcon;
          private ImageView webLogoImage;
          private TextView timeText;
          private TextView titleText;
          private TextView descText;
          private TextView sourceText;
          private ImageView appIconImage;
          private ImageView attentionIcon;
          private View container;
          
          public WebShareHolder(View itemView, int viewType) {
              super(itemView, viewType);
              
          }      
      }
      
  
      /**
       * Single-article row. Only the first article of the message is shown.
       */
      class SingleArticleHolder extends BaseViewHolder{
          ImageView thumbImage;
          TextView titleText;
          TextView summaryText;
          TextView actionText;
          View container;
          public SingleArticleHolder(View itemView, int viewType) {
              super(itemView, viewType);          
          }      
      }
      
      /**
       * Multi-article row. ArticleMultiView lays out the whole article list.
       */
      class ArticleHolder2 extends BaseViewHolder{
          ArticleMultiView articleView;
          public ArticleHolder2(View itemView, int viewType) {
              super(itemView, viewType);   
          }
      }
     
      
       /**
         * 绑定网页分享消息
         * @param msg
         * @param holder
         * @param user
         */
	private void bindWebShareMessage(final ChatMessage msg, WebShareHolder holder, final User user) {		
		// No read-status view is passed, so web share rows show only progress, failure and receipt
		// text.
		bindSendStatus(msg, holder.progressImage, holder.failedImage, holder.receiptText, null);
		bindEncryptionIcons(msg,holder.encryptIcon,holder.attentionIcon);	        
	    //bind avatar
	    bindAvatar(holder.avatarView, user,NewUnStableChatActivity.class.isInstance(context));                
	      //bind hypertext information
		   bindShareWebInfo(msg, holder.titleText, holder.webLogoImage, holder.descText, holder.sourceText, holder.appIconImage);            		    		     		   		   
	    //bind time
		   holder.timeText.setText( DateUtils.getHM(Long.parseLong(msg.getTimestamp())));	     
		   // The same message goes on each view of the row that can be tapped, so a view handed to
		   // a listener still leads back to its message.
		   holder.receiptText.setTag(msg); 
		   holder.failedImage.setTag(msg);
		   holder.container.setTag(msg);  
	}	   
	   
   /**
    * 绑定单图文消息
    * @param msg
    * @param holder
    */
	private void bindSingleArticleHolder(ChatMessage msg, SingleArticleHolder holder) {
	    // Nothing here resets the row when the article list is empty. Any earlier texts and image
	    // stay as they were.
	    bindArticleInfo(msg, holder.titleText, holder.thumbImage, holder.summaryText);
	    holder.container.setTag(msg);             
   }

	/**
	 * 绑定多图文消息
	 * @param msg
	 * @param holder
	 */
	private void bindArticlesHolder(ChatMessage msg,ArticleHolder2 holder) {
	   holder.articleView.inflateArticles(msg); 		    		    
   }
 
  /**
   * 绑定账号card消息
   * @param msg
   * @param cardTypeText
   * @param cardAvatar
   * @param nickText
   * @param idText
   */
	private void bindCardInfo(ChatMessage msg, TextView cardTypeText, ImageView cardAvatar, TextView nickText, TextView idText) {
	    // With no card info, all texts keep their old values. loadCardAvatar still runs and logs a
	    // warning for the null card.
	    IMMessage.CardInfo cardInfo = msg.getCardInfo();
	    if(cardInfo != null){
	    	String cardType = cardInfo.type;
	    	//set nick name
		    if(!StringUtils2.isEmptyString(cardInfo.nickName)){
		    	nickText.setText(cardInfo.nickName);
		    }
		    
		    // Only single, group and channel set the type and id texts. Any other type changes
		    // only the nickname.
		    if("single".equals(cardType)){
		    	cardTypeText.setText(context.getString(R.string.user_card));
		    	 if(!StringUtils2.isEmptyString(cardInfo.akeyId)){
					   idText.setText(cardInfo.akeyId);
				    }else{
				    	idText.setText(context.getString(R.string.not_set_akey_id));
				    }
		    
		    }else if("group".equals(cardType)){		    	
		    	cardTypeText.setText(context.getString(R.string.group_card));
		    	 if(!StringUtils2.isEmptyString(cardInfo.akeyId)){
					   idText.setText(cardInfo.akeyId);
				    }else{
				    	idText.setText(context.getString(R.string.not_set_akey_id));
				    }
		    	
		    }else if("channel".equals(cardType)){		    	
		    	cardTypeText.setText(context.getString(R.string.channel_card));
		    	 if(!StringUtils2.isEmptyString(cardInfo.akeyId)){
					   idText.setText(cardInfo.akeyId);
				    }else{
				    	idText.setText(context.getString(R.string.not_set_channel_id));
				    }
		    }
	    }
	    
	   loadCardAvatar(cardInfo,cardAvatar);
  }
	
	/**
	 * 绑定单图文信息
	 * @param msg
	 * @param titleText
	 * @param thumb
	 * @param summaryText
	 */
	private void bindArticleInfo(ChatMessage msg, TextView titleText, ImageView thumb, TextView summaryText) {
		ArrayList<IMMessage.ArticleMsgInfo> articles = msg.getArticlesInfo();
		// Only the first entry is used. A null or empty list logs a warning and touches no view.
		if(articles != null && articles.size() >= 1){
		 	IMMessage.ArticleMsgInfo article = articles.get(0);		
		    if(article != null){
		      String title = article.title;		      		   
				if(!StringUtils2.isEmptyString(title)){
					titleText.setText(title);
					// The bounds and layout values below are logged and nothing more. They do not
					// change the layout.
					Paint pt = titleText.getPaint();	
					Rect rect=new Rect();    
					ViewGroup.LayoutParams params =  titleText.getLayoutParams();
					pt.getTextBounds(title, 0, title.length(), rect);					
					Logger.i("MessageListAdapter","get bounds info-tit,w:"+rect.width()+",h:"+rect.height()+",t-w:"+params.width+",t-h:"+params.height);
					Logger.i("MessageListAdapter","get bounds info-tit-tv,w:"+summaryText.getWidth()+",h:"+summaryText.getHeight()+",line count:"+titleText.getLineCount());
				}else{
					titleText.setText("");
				}
				
			   ImageLoadTask.displayImage(article.imageUrl, thumb);
			   String abs = article.summary;
			   if(!StringUtils2.isEmptyString(abs)){
					summaryText.setText(abs);					
					Paint pt = summaryText.getPaint();	
					Rect rect=new Rect();    
					ViewGroup.LayoutParams params =  summaryText.getLayoutParams();
					pt.getTextBounds(abs, 0, abs.length(), rect);					
					Logger.i("MessageListAdapter","get bounds info-abs,w:"+rect.width()+",h:"+rect.height()+",t-w:"+params.width+",t-h:"+params.height);
					Logger.i("MessageListAdapter","get bounds info-abs-tv,w:"+summaryText.getWidth()+",h:"+summaryText.getHeight()+",line count:"+summaryText.getLineCount());
				}else{
					summaryText.setText("");
				}
		   }
		}else{
			Logger.w("MessageListAdapter", "illegal article msg");
		}
	}
	
	/**
	 * 绑定投票消息
	 * @param msg
	 * @param desc
	 * @param option1
	 * @param option2
	 */
	private void bindVoteInfo(ChatMessage msg, TextView desc, TextView option1, TextView option2) {
	  Akeychat.MucVoteMessageInfo vote = msg.getmVoteInfo();
	  if(vote != null){
		  int optionCount = vote.getOptionListCount();
		  // The two option views map to the first two options. A vote with fewer options leaves
		  // the unused views unchanged.
		  if(optionCount > 0){
			    String option = vote.getOptionList(0);
			    option1.setText(option);		    
		  }
		  
		  if(optionCount > 1){
			  String option = vote.getOptionList(1);
			  option2.setText(option);
		  }	    
		  String title = vote.getSubject();
		  desc.setText(title);
		  
	      Paint pt = desc.getPaint();
		  // measureText gives the width of the subject on a single line, in pixels.
		  float length = pt.measureText(title);
		  int lineCount = 0;
		  if("recv_message".equals(msg.getDir())){
			  // Estimated line count = ceil((text width + 0.5) / (body width - 90dp)). For
			  // example, 400px of text in 200px of room gives ceil(400.5 / 200) = 3. An empty
			  // subject gives ceil(0.5 / w) = 1.
			  lineCount = (int)Math.ceil(((length + 0.5F)/ ((context.getResources().getDimension(R.dimen.recv_review_vote_body_width) - ConvertUtils.dip2px(90.0F)))));
		  }else{
			 //send message
			  lineCount = (int)Math.ceil(((length + 0.5F)/ ((context.getResources().getDimension(R.dimen.send_review_vote_body_width) - ConvertUtils.dip2px(90.0F)))));
		  }

		  // A longer subject gets fewer preview lines. One line keeps both options, two lines
		  // keeps only the first, three or more hides both.
		  if(lineCount <= 1){
			  option1.setVisibility(View.VISIBLE);
			  option2.setVisibility(View.VISIBLE);
		  }
		  else if(lineCount <= 2){
			  option1.setVisibility(View.VISIBLE);
			  option2.setVisibility(View.GONE);
		  }
		  else {
			  option1.setVisibility(View.GONE);
			  option2.setVisibility(View.GONE);
		  }
	  }		
  }
	
	/**
	 * 绑定回顾消息
	 * @param msg
	 * @param desc
	 * @param att1
	 * @param att2
	 */
	private void bindReviewInfo(ChatMessage msg, TextView desc, TextView att1, TextView att2) {
	  Akeychat.MucReviewMessageInfo review = msg.getmReviewInfo();
	  if(review != null){
		  String title = review.getSubject();
		  desc.setText(title);

	      Paint pt = desc.getPaint();
		  float length = pt.measureText(title);
		  int lineCount = 0;
		  if("recv_message".equals(msg.getDir())){
			  // Same line estimate as the vote row. Received and sent rows use their own
			  // body-width dimensions.
			  lineCount = (int)Math.ceil(((length + 0.5F)/ ((context.getResources().getDimension(R.dimen.recv_review_vote_body_width) - ConvertUtils.dip2px(90.0F)))));
		  }else{
			 //send message
			  lineCount = (int)Math.ceil(((length + 0.5F)/ ((context.getResources().getDimension(R.dimen.send_review_vote_body_width) - ConvertUtils.dip2px(90.0F)))));
		  }
		  
		  // Only the first two attachment names are shown. The loop stops once two have been set.
		  if(review.getAttachmentListCount() > 0){
			  int i = 0;
			  for(Akeychat.AttachmentInfo att : review.getAttachmentListList()){
				  if(i < 2){
					  if(i == 0){
							att1.setText(att.getAttachmentName());
						}else {
							att2.setText(att.getAttachmentName());						
						}
						i++;
				  }else{
					  break;
				  }			  
			  }
		  }
		  
		  // Same visibility rule as the vote row: one line shows both attachment lines, two shows
		  // one, three or more shows none.
		  if(lineCount <= 1){
			  att1.setVisibility(View.VISIBLE);
			  att2.setVisibility(View.VISIBLE);
		  }
		  else if(lineCount <= 2){
			  att1.setVisibility(View.VISIBLE);
			  att2.setVisibility(View.GONE);
		  }
		  else {
			  att1.setVisibility(View.GONE);
			  att2.setVisibility(View.GONE);
		  }
	  }		
  }
	
	/**
	 * Binds a link attachment. When the article URL is empty, the raw message content is shown in
	 * the URL view instead.
	 */
	private void bindAttachmentInfo(ChatMessage msg, TextView title, ImageView image, TextView desc, TextView url, TextView source) {
		  Attachment att = msg.getAttachment();
		  if(att != null){
			  String attUrl = att.getArticleContentUrl();			 
			  if(!StringUtils2.isEmptyString(attUrl)){
					url.setText(attUrl);
					// The source label comes from the article URL only, never from the content
					// fallback.
					source.setText(resolveSourceName(attUrl));
				}else{
					url.setText(msg.getContent());
				}	
			  // Runs after either text has been set, so links are found in whichever text ended up
			  // in the view.
			  Linkify.addLinks(url, Linkify.WEB_URLS);
			  String articleTitle = att.getArticleTitle();
			  if(!StringUtils2.isEmptyString(articleTitle)){
				  title.setText(articleTitle);
				  title.setVisibility(View.VISIBLE);
			  }else{
				  title.setVisibility(View.GONE);
			  }
			  
			  if(!StringUtils2.isEmptyString(att.getArticleDescription())){
				  desc.setText(att.getArticleDescription());
			  }
			  //load url img
			  if(!StringUtils2.isEmptyString(att.getArticleTitleImg())) {
		                image.setVisibility(View.VISIBLE);
		                // The word picture shows while the image loads, and light gray shows if
		                // the load fails.
		                int wordPicture = R.drawable.word_picture;
		            	RequestOptions options = new RequestOptions();                
		                // DATA caches the fetched source bytes instead of the decoded, transformed
		                // image.
		                options.diskCacheStrategy(DiskCacheStrategy.DATA);
		                //loading fail
		                options.error(R.color.lightgray);
		                //default
		                options.placeholder(wordPicture);  
		                // The application context ties the request to the app's lifetime, not to
		                // the activity's.
		                Glide.with(AppContext.get()).load(att.getArticleTitleImg()).apply(options).into(image);
		            }else{
		            	image.setVisibility(View.GONE);
		            }
		  }
	  }
	
	private void bindShareWebInfo(ChatMessage msg, TextView title, ImageView logo, TextView desc, TextView source, ImageView thumb) {
		Akeychat.AKWebShare webAtt = msg.getShareInfo();
		if(webAtt != null){
			title.setText(webAtt.getTitle());
			desc.setText(webAtt.getDescription());
			source.setText(webAtt.getAppName());
			ImageLoadTask.displayImage(webAtt.getAppSmallIcon(), thumb);
		    ImageLoadTask.displayImage(webAtt.getWebLogoUrl(), logo);		    
		}
		
	}

	/**
	 * Plain substring checks, where the first match wins, tested in this order: sina, weixin,
	 * github.com. So a URL containing both sina and weixin is labelled as sina.
	 */
	private String resolveSourceName(String url) {
		   if(url.contains("sina")){
			   return context.getString(R.string.xinlang);
		   }else if(url.contains("weixin")){
			   return context.getString( R.string.weixin);
		   }else if(url.contains("github.com")){
			   return context.getString(R.string.github);
		   }
		   // No known source gives the shared empty-string value.
		   return util.EmptyStrings.getEmptyString();
	  }
	  
	 /**
	   * 载入账号名片头像
	   * @param cardInfo
	   * @param cardAvatar
	   */
	private void loadCardAvatar(IMMessage.CardInfo cardInfo, ImageView cardAvatar) {
		// Both the image view and the card are needed. If either is missing, only a warning is
		// logged.
		if(cardAvatar != null && cardInfo != null){				   				  		   
			if(StringUtils2.isEmptyString(cardInfo.avatarUrl)){
				// With no avatar URL, single and channel cards set a default image and return
				// early. Every other case reaches displayAvatar.
				if("single".equals(cardInfo.type)){
					User user = UserManager.getInstance().getUserInfoByName(cardInfo.name, true,false);
					if(user != null){
						// The gender comes from the local contact lookup. An unknown user or any
						// gender other than "Female" gets the male default.
						if ("Female".equals(user.getGender())){
							cardAvatar.setImageResource(R.drawable.ic_default_female);
					    }else{
					    	cardAvatar.setImageResource(R.drawable.ic_default_male);
					    }
					}else{
						cardAvatar.setImageResource(R.drawable.ic_default_male);
					}
					return;
			    }else if("group".equals(cardInfo.type)){		  			    					    
			    	cardAvatar.setImageResource(R.drawable.ic_default_group);
			    }else if("channel".equals(cardInfo.type)){		  			    		
			    	cardAvatar.setImageResource(R.drawable.ic_default_channel);
			    	return;
			    }
						    				      		
			}		
			AvatarManager.getInstance().displayAvatar(cardInfo.type, cardInfo.avatarUrl, cardAvatar, cardInfo.name);
		}else{
			Logger.w("MessageListAdapter", "some var is null set card avatar failed,card:"+cardInfo);
		}			
	}
 
	   /**
	     * 设置发送状态,根据状态需要变化进度条,和重发置灰
	     * @param msg
	     */
	    private void bindSendStatus(ChatMessage msg, ImageView progressView, ImageView failedView, TextView receiptView, ImageView readView) {
	    	// The status values handled are error, inprogress and the rest. The progress view must
	    	// hold an AnimationDrawable, or the casts below throw ClassCastException.
	    	if(msg == null){
	    		progressView.setVisibility(View.GONE);
	    		failedView.setVisibility(View.GONE);
	    		Logger.w("MessageListAdapter", "msg is null some err happed,pls fix-br-inflate-m-v-c");
	    	}
	    	else if(msg.getStatus().equals("error")){
	    		((AnimationDrawable) progressView.getDrawable()).stop();
	    		progressView.setVisibility(View.GONE);
				failedView.setVisibility(View.VISIBLE);	
				receiptView.setVisibility(View.GONE);
	    	
	    	}else if(msg.getStatus().equals("inprogress")){
	    		progressView.setVisibility(View.VISIBLE);
    			failedView.setVisibility(View.GONE);		    			
    			receiptView.setVisibility(View.GONE);
    			AnimationDrawable progress = (AnimationDrawable) progressView.getDrawable();	    			
				// Rebinding a row while a send is still in progress does not restart an animation
				// that is already running.
				if(!progress.isRunning()){
					progress.start();
				}	   
	    	}else{
	    		//stop animation
	    		((AnimationDrawable) progressView.getDrawable()).stop();
	    		progressView.setVisibility(View.GONE);
				failedView.setVisibility(View.GONE);					
				// Receipt text shows only while the privacy display switch is on. Special chat
				// types and groups each have their own wording, and every other chat hides it.
				if(AppConfigManager.getInstance().getPrivacyShowSwitch() && isSpecialChatType(chatType)){		
					receiptView.setVisibility(View.VISIBLE);
					// A message being destroyed shows the remote destroy text, unless the read
					// status already reports the remote destroy.
					if("on_destroy".equals(msg.getStatus()) && ! "remote_destory_status".equals(msg.getReadStatus())) {
						receiptView.setText(context.getString(R.string.on_remote_destroy));
					}
					else if("peer_received".equals(msg.getReadStatus())){	
						if(!("unstable".equals(msg.getChatType()) && msg.ispPrivacy())){
							receiptView.setText(context.getString(R.string.recv_receipts));
						}
					}
					else if("peer_read".equals(msg.getReadStatus())){	
					   receiptView.setText(context.getString(R.string.read_receipts));
				    }else if("peer_destroyed".equals(msg.getReadStatus())){	
				    	receiptView.setText(context.getString(R.string.destroy_receipts));			    	
				    }else if("remote_destory_status".equals(msg.getReadStatus())){	
				    	receiptView.setText(context.getString(R.string.remote_destroy_status));			    	
				    }else{
				    	receiptView.setText(context.getString(R.string.sent_receipts));			    	
				    }
				}else if(AppConfigManager.getInstance().getPrivacyShowSwitch() && "group".equals(chatType)){ 
					receiptView.setVisibility(View.VISIBLE);
					if("on_destroy".equals(msg.getStatus())){
						if("someone_remote_destroyed".equals(msg.getReadStatus())){
							receiptView.setText(context.getString(R.string.someone_destroy));
						}else if("all_remote_destroyed".equals(msg.getReadStatus())){
							receiptView.setText(context.getString(R.string.all_destroy));
						}else{
							receiptView.setText(context.getString(R.string.all_undestroy));
						}						
					}else if("read".equals(msg.getReadStatus())){
						receiptView.setText(context.getString(R.string.all_unread));
					}
					else if("unread".equals(msg.getReadStatus())){
						receiptView.setText(context.getString(R.string.all_unread));
					}
					else if("someone_read".equals(msg.getReadStatus())){
						receiptView.setText(context.getString(R.string.someone_read));
					}
					else if("all_read".equals(msg.getReadStatus())){
						receiptView.setText(context.getString(R.string.all_read));
					}
					else{
						receiptView.setText(context.getString(R.string.someone_read));
					}		
					//for click
					receiptView.setTag(msg);
				}
				else{
					receiptView.setVisibility(View.GONE);
				}		    			    				
	    	}
	   }
    	   
    	   /**
    	    * 设置加密和关注图标
    	    * @param msg
    	    */
    	    private void bindEncryptionIcons(ChatMessage msg, ImageView clockView, ImageView shieldView) {
    	    	if(msg == null){
    	    		clockView.setVisibility(View.GONE);
    	    		shieldView.setVisibility(View.GONE);
    	    		Logger.w("MessageListAdapter", "msg is null some err happed,pls fix-br-inflate-s-a");
    	    	}else{
    	    		// Only the exact values "encryption" and "attention" show their icons. Null or
    	    		// any other value hides them.
    	    		if("encryption".equals(msg.getSecurity())){
    	    			clockView.setVisibility(View.VISIBLE);			
    	    		}else{
    	    			clockView.setVisibility(View.GONE);
    	    		}
    	    		
    	    		if("attention".equals(msg.getmAttention())){
    	    			shieldView.setVisibility(View.VISIBLE);			
    	    		}else{
    	    			shieldView.setVisibility(View.GONE);
    	    		}  		    		
    	    	}
    	    }
          
        /**
         * Get sender User
         * @param msg
         * @return
         */
            protected User getSenderUser(ChatMessage msg) {
                User u = null;
                if(msg == null){
                	Logger.w("MessageListAdapter", "msg is null,return null:u");
                	return null;
                }
                
                // Takes the part of the sender JID before '@'. A sender with no '@' is used whole.
                String userName = msg.getFrom().split("@")[0];
                //check is public/private cloud message
                if(UserManager.getInstance().isUserMebyJID(userName) 
                        && UserManager.getInstance().isUserMebyJID(msg.getWith())) {
                    u = UserManager.getInstance().getPrivateCloud();
                }
                else {
                    u = UserManager.getInstance().getUserInfoByName(userName, false, true);
                }
                return u;
            }
                    
           /**
             * 绑定用户头像
             * @param img
             * @param user
             */
		protected void bindAvatar(ImageView img, User user, boolean isUnstableChat) {			
                 if(user == null){
                     Logger.w("MessageListAdapter","user is null some error happened");
                     return;
                 }
                 
                 try {
				      // In unstable chats the avatar view is hidden, and no click listener or user
				      // tag is attached to it.
				      boolean hideAvatar = isUnstableChat;	          
				      if(!hideAvatar) {					    
				    	  AvatarManager.getInstance().displayUserAvatar(user, img);
					      img.setTag("aim_user".hashCode(), user);
					      // Avatars of other users get the left listener and the current user's
					      // avatar gets the right one. A listener that was never set leaves the
					      // view's earlier listener in place.
					      if(!AppConfigManager.getInstance().getUsername().equals(user.getName())){
					             //check more info listener
					             if(leftAvatarClickListener!= null){
					            	 img.setOnClickListener(leftAvatarClickListener);
					             }
					      }else{
					            //check more info listener
					            if(rightAvatarClickListener != null){
					             img.setOnClickListener(rightAvatarClickListener);
					            }
					      }	      
					 }else{
						img.setVisibility(View.GONE);
				     }
				} catch (Exception e) {		
					ThrowableExtension.printStackTrace(e);
				}	           
              }
             
             /**
              * 设置文本消息长按事件
              * @param listener
              */
              public void setMessageContentLongClickListener(View.OnLongClickListener listener) {
                  this.longClickListener = listener;
              }
              
              /**
               * 设置头像长按事件
               * @param listener
               */
               public void setAvatarLongClickListener(View.OnLongClickListener listener) {
                   this.avatarLongClickListener = listener;
               }
	    
    /**
     * 图片点击事件
     * @param listener
     */
    public void setImageClickListener(MessageClickListener listener) {
        this.imageClickListener = listener;
    }

  /**
   * 左边音频消息点击事件
   * @param listener
   */
    public void setLeftAudioClickListener(MessageClickListener listener) {
        this.audioClickListener = listener;
    }
    
    /**
     * 右边音频消息点击事件
     * @param listener
     */
      public void setRightAudioClickListener(MessageClickListener listener) {
          this.audioClickListener2 = listener;
      }
      
    /**
     * 视频消息点击事件
     * @param listener
     */
    public void setVideoClickListener(MessageClickListener listener) {
        this.videoClickListener = listener;
    }	
	    
    /**
    * 文件消息点击事件
    * @param listener
    */
    public void setFileClickListener(MessageClickListener listener) {
        this.fileClickListener = listener;
    }

  /**
   * 左burn消息点击事件
   * @param listener
   */
    public void setLeftBurnClickListener(MessageClickListener listener) {
        this.burnClickListener = listener;
    }
    
   /**
    * 右burn消息点击事件
    * @param listener
    */
     public void setRightBurnClickListener(MessageClickListener listener) {
         this.burnClickListener2 = listener;
     }
     
     /**
      * 发送消息失败事件
      * @param listener
      */
      public void setSentFailedClickListener(MessageClickListener listener) {
          this.resendClickListener = listener;
      }
      
      /**
       * 左头像点击事件
       * @param listener
       */
       public void setLeftAvatarClickListener(MessageClickListener listener) {
           this.leftAvatarClickListener = listener;
       } 
       
       
       /**
        * 右头像点击事件
        * @param listener
        */
        public void setRightAvatarClickListener(MessageClickListener listener) {
            this.rightAvatarClickListener = listener;
        } 
        
       /**
        * 回执点击回调
        * @param listener
        */
         public void setmReceiptClickListener(MessageClickListener listener) {
             this.receiptClickListener = listener;
         } 
         
         /**
          * 账号名片点击事件
          * @param listener
          */
          public void setmCardListener(MessageClickListener listener) {
              this.cardClickListener = listener;
          } 
		  
		  /**
        * 文章点击回调
        * @param listener
        */
         public void setmArticleListener(MessageClickListener listener) {
             this.articleClickListener = listener;
         } 

         /**
          * 网页分享点击回调
          * @param listener
          */
          public void setShareWebListener(MessageClickListener listener) {
              this.appArticleClickListener = listener;
          } 
		  
		 /**
         * 回顾点击回调
         * @param listener
         */
          public void setmReviewClickListener(MessageClickListener listener) {
              this.reviewClickListener = listener;
          } 
          
          /**
           * 投票点击回调
           * @param listener
           */
            public void setmVoteListener(MessageClickListener listener) {
                this.voteClickListener = listener;
            } 
            
            /**
             * 引用头部长按事件
             */
             public void setmRefHeadLongClickListener(View.OnLongClickListener listener) {
                 this.refHeadLongClickListener = listener;
             }
              

     /**
      * Per-row selection flag.
      */
     public static class ViewState {
        boolean selected;
     }
                  
}
