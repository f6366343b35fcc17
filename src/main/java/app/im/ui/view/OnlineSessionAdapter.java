/*
 * Feeds a list view one row per OnlineSession. getCount sizes the list, and getView inflates the
 * row layout only when no recycled row is given, caching its seven text views in a Holder stored
 * as the row's tag. Every call, fresh or recycled, refills those views from the session at that
 * position, so a reused row never keeps the previous session's text.
 */
package app.im.ui.view;

import ak.application.AKApplication;
import app.im.R;
import app.im.module.OnlineSession;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The other (desktop) sessions of the account: app, device, version, platform, resource, IP and
 * last login time of each.
 */
public class OnlineSessionAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Kept as passed, not copied; every adapter call reads it directly.
     */
    private final List<OnlineSession> sessions;

    public OnlineSessionAdapter(Context context, List<OnlineSession> sessions) {
        this.inflater = LayoutInflater.from(context);
        this.sessions = sessions;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows rather than failing here.
        return sessions == null ? 0 : sessions.size();
    }

    @Override
    public Object getItem(int position) {
        return sessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, not sessions, so the same session gets a new id if it moves in the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // attachToRoot is false because the list view adds the row itself; the parent is
            // passed only so the row's layout parameters apply.
            convertView = inflater.inflate(R.layout.ak_online_session_item, parent, false);
            holder = new Holder();
            holder.appName = (TextView) convertView.findViewById(R.id.session_appname);
            holder.deviceName = (TextView) convertView.findViewById(R.id.session_devicename);
            holder.appVersion = (TextView) convertView.findViewById(R.id.session_appversion);
            holder.platform = (TextView) convertView.findViewById(R.id.session_platform);
            holder.resource = (TextView) convertView.findViewById(R.id.session_resource);
            holder.ip = (TextView) convertView.findViewById(R.id.ak_online_session_ip);
            holder.time = (TextView) convertView.findViewById(R.id.ak_online_session_time);
            // The holder rides on the row as its tag, so a recycled row skips the seven
            // findViewById lookups.
            convertView.setTag(holder);
        } else {
            // A recycled row is one this method inflated earlier, so its tag is a Holder.
            holder = (Holder) convertView.getTag();
        }
        OnlineSession session = sessions.get(position);
        // The app name comes from the application, not the session, so it reads the same on every
        // row.
        holder.appName.setText(AKApplication.getAppName());
        holder.deviceName.setText(session.getDevicename());
        holder.appVersion.setText(session.getAppversion());
        holder.platform.setText(session.getPlatform());
        holder.resource.setText(session.getResource());
        holder.ip.setText(session.getIp());
        holder.time.setText(session.getLastlogintime());
        return convertView;
    }

    /**
     * Plain field holder for one row's text views; it is filled once at inflation and read on
     * every rebind.
     */
    private static class Holder {
        TextView appName;
        TextView deviceName;
        TextView appVersion;
        TextView platform;
        TextView resource;
        TextView ip;
        TextView time;
    }
}
