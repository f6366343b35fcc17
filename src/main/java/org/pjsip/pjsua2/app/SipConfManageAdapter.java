/*
 * A RecyclerView adapter listing conference members, each with mute, camera, hang-up and
 * join-status controls. Binding maps each CallParty's audio, video, room and caller flags onto
 * icons and status text, and tags every clickable view with its party. One static click listener,
 * shared by all holders, reads that tag. It then acts on whichever of VoIpManager's current
 * CallSession or SipCall exists. It reaches the list and screen through the static sAdapter and
 * sActivity, which the constructor sets and the attach listener keeps pointing at the adapter
 * whose RecyclerView is on screen.
 */
package org.pjsip.pjsua2.app;

import ak.event.ToastEvents;
import app.im.R;
import app.im.module.CallSession;
import app.im.module.User;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.UserManager;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import app.utils.AKeyChatUtils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SipConfManageAdapter extends RecyclerView.Adapter<SipConfManageAdapter.VHolder> {

    private String TAG = "SipConfManageAdapter";
    private Context mContext;
    private List<CallParty> mList;
    private boolean isVideoConference;

    public SipConfManageAdapter(Context context, List<CallParty> list, boolean isVideo) {
        this.mContext = context;
        this.mList = list;
        this.isVideoConference = isVideo;
        // The most recently constructed adapter takes the static references until an attach or
        // detach event changes them.
        VHolder.sAdapter = this;
        VHolder.sActivity = (Activity) context;
    }

    @Override
    public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VHolder(LayoutInflater.from(mContext).inflate(R.layout.video_conf_manage_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VHolder holder, int position) {
        CallParty party = mList.get(position);
        // A party that is sending audio shows the unselected mute icon.
        if (party.isOutAudio()) {
            holder.audioImg.setImageResource(R.drawable.ic_voip_mute_unselect);
        } else {
            holder.audioImg.setImageResource(R.drawable.ic_voip_mute_selected);
        }
        if (party.isOutVideo()) {
            holder.videoImg.setImageResource(R.drawable.ic_voip_video_selected);
        } else {
            holder.videoImg.setImageResource(R.drawable.ic_voip_video_unselect);
        }
        if (party.isInRoom()) {
            holder.joinStatusTxtView.setText(mContext.getString(R.string.had_join_conf));
            AKeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.lightgray);
        } else {
            holder.joinStatusTxtView.setText(mContext.getString(R.string.not_join_conf_click_invite));
            AKeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.blackish_green);
        }
        User nickUser = UserManager.getInstance().getUserInfoByName(party.getName());
        holder.audioView.setTag(party);
        // The camera control is hidden in audio-only conferences, but it is still tagged.
        if (isVideoConference) {
            holder.videoView.setVisibility(View.VISIBLE);
        } else {
            holder.videoView.setVisibility(View.GONE);
        }
        holder.videoView.setTag(party);
        holder.hungupView.setTag(party);
        holder.statusView.setTag(party);
        holder.nicknameTxtView.setText(nickUser.getDisplayNickName());
        AvatarManager.getInstance().displayUserAvatar(nickUser.getName(), holder.avatarImg);

        // The caller's row always shows the launcher label, whatever its room state, replacing the
        // status text set earlier.
        if (party.isCaller()) {
            AKeyChatUtils.setTextColor(holder.nicknameTxtView, R.color.main_green);
            holder.joinStatusTxtView.setText(mContext.getString(R.string.video_conf_launcher));
            AKeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.blackish_green);
        } else {
            AKeyChatUtils.setTextColor(holder.nicknameTxtView, R.color.gray);
            if (party.isInRoom()) {
                holder.joinStatusTxtView.setText(mContext.getString(R.string.had_join_conf));
                AKeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.lightgray);
            } else {
                holder.joinStatusTxtView.setText(mContext.getString(R.string.not_join_conf_click_invite));
                AKeyChatUtils.setTextColor(holder.joinStatusTxtView, R.color.blackish_green);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // On attach, this adapter reclaims the static references if it is still the RecyclerView's
        // adapter. On detach, it clears them only if it still owns them, so it never wipes another
        // adapter's references.
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (recyclerView.getAdapter() == SipConfManageAdapter.this) {
                    VHolder.sAdapter = SipConfManageAdapter.this;
                    VHolder.sActivity = (Activity) mContext;
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (VHolder.sAdapter == SipConfManageAdapter.this) {
                    VHolder.sAdapter = null;
                    VHolder.sActivity = null;
                }
            }
        });
    }


    public static class VHolder extends RecyclerView.ViewHolder {

        /**
         * Static, so every holder's shared listener reaches the same adapter, activity and
         * last-click time.
         */
        private static SipConfManageAdapter sAdapter;
        private static Activity sActivity;
        private static long mClickTime;
        private static String TAG = "SipConfManageAdapter.VHolder";

        /**
         * 不同点击事件的处理(利用holder的静态特点).
         */
        private static View.OnClickListener mClick = (view) -> {
            // A click within 1000 ms of the last fully handled click is dropped. mClickTime is
            // updated only at the end, so clicks that return early do not restart the window. For
            // example, a click handled at t=0 causes one at t=500 to be ignored, while one at
            // t=1200 goes through.
            if ((System.currentTimeMillis() - mClickTime) < 1000) {
                Logger.w(TAG, "easy easy easy");
                return;
            }
            Object keyObj = view.getTag();
            if (!(keyObj instanceof CallParty)) {
                Logger.w(TAG, "illegal object");
                return;
            }
            CallSession session = VoIpManager.getInstance().getCurrentThreeTeeCall();
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            // With neither a session nor a SipCall, there is no call to control, so the screen is
            // closed.
            if (call == null && session == null) {
                Logger.w(TAG, "illegal state");
                if (sActivity != null) {
                    sActivity.finish();
                }
                return;
            }

            CallParty callParty = (CallParty) keyObj;
            int id = view.getId();
            // The camera toggle works only for in-room parties. It flips the local flag first,
            // then sends the new value to VoIpManager and redraws.
            if (id == R.id.voip_camera_view) {
                if (!callParty.isInRoom()) {
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.getStrByResId(R.string.not_join_conf_op_invalid)));
                    return;
                }
                callParty.setOutVideo(
                        !callParty.isOutVideo());
                VoIpManager.getInstance()
                        .ctrlConferenceMemberVideoOutputSwitch(callParty.getName(), callParty.isOutVideo());
                sAdapter.notifyDataSetChanged();
            } else if (id == R.id.voip_mute_view) {
                // The in-room check applies only when a CallSession exists.
                if (session != null && !callParty.isInRoom()) {
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils2.getStrByResId(R.string.not_join_conf_op_invalid)));
                    return;
                }
                // For other members, only a request with the inverted audio flag is sent, and the
                // row is not changed here. For the caller on a SipCall, the row flag flips and
                // localMute is set to match. setLocalMute only stores the flag and does not change
                // audio transmission the way setMuteMode does.
                if (!callParty.isCaller()) {
                    VoIpManager.getInstance()
                            .ctrlConferenceMemberAudioOutputSwitch(callParty.getName(), !callParty.isOutAudio());
                } else if (call != null) {
                    callParty.setOutAudio(!callParty.isOutAudio());
                    call.setLocalMute(!callParty.isOutAudio());
                    sAdapter.notifyDataSetChanged();
                }
            } else if (id == R.id.voip_hungup_view) {
                // With a session, the row is removed at once and the caller is compared with the
                // session's caller. With a SipCall, the comparison uses callUsername. Removing the
                // caller closes the screen and posts an AKSipCallEvent for the room. Anyone else
                // is kicked through VoIpManager.
                boolean isCaller = false;
                String roomId = null;
                session = VoIpManager.getInstance().getCurrentThreeTeeCall();
                if (session != null) {
                    roomId = session.getRoomId();
                    isCaller = session.getCaller().equals(callParty.name);
                    sAdapter.mList.remove(callParty);
                    sAdapter.notifyDataSetChanged();
                } else if (call != null) {
                    roomId = call.akeyCallId;
                    isCaller = call.getCallUsername().equals(callParty.name);
                }
                if (isCaller) {
                    sActivity.finish();
                    EventBusUtils.sendEvent(new AKSipCallEvent(3, roomId, "kick-owner"));
                    return;
                } else {
                    VoIpManager.getInstance().kickMemberFormSipConference(callParty.getName());
                }
            } else if (id == R.id.voip_join_status_view) {
                // Invites are sent only for non-caller parties not yet in the room. The group name
                // comes from the session, or else from the call's simpleGroupName, and a toast
                // shows the invited nickname.
                if (callParty.isCaller()) {
                    Logger.w(TAG, "is caller");
                    return;
                }
                if (callParty.isInRoom()) {
                    Logger.w(TAG, "is in room");
                    return;
                }
                session = VoIpManager.getInstance().getCurrentThreeTeeCall();
                if (session != null) {
                    ArrayList<String> names = new ArrayList<>(1);
                    names.add(callParty.getName());
                    VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(names, session.getSimpleName());
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(StringUtils2.getStrByResId(
                            R.string.had_send_invite), callParty.getNick())));
                } else if (call != null) {
                    ArrayList<String> names = new ArrayList<>(1);
                    names.add(callParty.getName());
                    VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(names, call.simpleGroupName);
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(StringUtils2.getStrByResId(
                            R.string.had_send_invite), callParty.getNick())));
                } else {
                    Logger.w(TAG, "empty call");
                }
            }
            mClickTime = System.currentTimeMillis();
        };
        private View audioView, videoView, hungupView, statusView;
        private ImageView avatarImg, audioImg, videoImg, hungupImg;
        private TextView nicknameTxtView, joinStatusTxtView;

        /**
         * All four clickable areas share the static listener, which tells them apart by view id.
         */
        public VHolder(View itemView) {
            super(itemView);
            audioView = itemView.findViewById(R.id.voip_mute_view);
            videoView = itemView.findViewById(R.id.voip_camera_view);
            hungupView = itemView.findViewById(R.id.voip_hungup_view);
            statusView = itemView.findViewById(R.id.voip_join_status_view);

            avatarImg = (ImageView) itemView.findViewById(R.id.iv_avatar);
            nicknameTxtView = (TextView) itemView.findViewById(R.id.tv_nickname);
            audioImg = (ImageView) itemView.findViewById(R.id.btn_mute);
            videoImg = (ImageView) itemView.findViewById(R.id.btn_video);
            hungupImg = (ImageView) itemView.findViewById(R.id.btn_hungup);

            audioView.setOnClickListener(mClick);
            videoView.setOnClickListener(mClick);
            hungupView.setOnClickListener(mClick);
            statusView.setOnClickListener(mClick);

            joinStatusTxtView = (TextView) itemView.findViewById(R.id.tv_voip_join_status);
        }
    }
}
