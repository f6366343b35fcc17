/*
 * Lists the apps that can open a file, with each row showing the app's label and icon and a check
 * mark on the selected app. Icons are loaded once per activity name and kept in a map for later
 * binds. Selection is shared state: OpenFileDialog's item click sets it through setSelectedApp and
 * then calls notifyDataSetChanged, and getView compares each row against it by package and
 * activity name.
 */
package app.im.ui.view;

import app.im.R;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class OpenFileAdapter extends BaseAdapter{
	
	private Context context;
	private List<ResolveInfo> apps;
	/**
	 * Null means no app is selected yet; getView marks no row in that case.
	 */
	ResolveInfo selectedApp;

	/**
	 * Icons are keyed by activityInfo.name alone, so entries with the same activity class name
	 * share one cached icon.
	 */
	HashMap<String, Drawable> drawableCache = new HashMap<>();
	
	private LayoutInflater inflater;
	
	String tag = "OpenFileAdapter";

	public OpenFileAdapter(Context context, List<ResolveInfo> apps){
		this.apps = apps;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	public static class OpenFileViewHolder{
		 ImageView appIcon;
		 TextView labelText;
		 ImageView checkIcon;
	}

	public ResolveInfo getSelectedApp() {
		return selectedApp;
	}

	public void setSelectedApp(ResolveInfo selectedApp) {
		this.selectedApp = selectedApp;
	}

	@Override
	public int getCount() {
		// The list passed to the constructor must not be null, since its size is read directly.
		return apps.size();
	}

	@Override
	public ResolveInfo getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ResolveInfo app = getItem(position);
		View view = convertView;
		OpenFileViewHolder holder;
		if(convertView == null){

			// Inflated without a parent and not attached; the ListView adds the view itself.
			view = inflater.inflate(R.layout.open_file_item, null,false);
			holder = new OpenFileViewHolder();
			holder.appIcon = (ImageView) view.findViewById(R.id.ic_app_icon);
			holder.labelText = (TextView) view.findViewById(R.id.tv_op_item);
			holder.checkIcon = (ImageView) view.findViewById(R.id.iv_check);
			view.setTag(holder);

		}else{

			holder = (OpenFileViewHolder) view.getTag();
		}
		
		// Removes all whitespace from the label, not just the ends, e.g. "My App" becomes "MyApp".
		String label = app.loadLabel(context.getPackageManager()).toString().trim().replaceAll("\\s", "");
		holder.labelText.setText(label);

		// Loading an icon through the PackageManager is costly, so each activity's drawable is
		// loaded once and reused on later binds.
		Drawable drawable = drawableCache.get(app.activityInfo.name);
		if (drawable == null) {
			drawable = app.loadIcon(context.getPackageManager());
			drawableCache.put(app.activityInfo.name, drawable);
		}
		holder.appIcon.setImageDrawable(drawable);
		
		// Matches by package and activity name rather than by reference, so a separate ResolveInfo
		// describing the same activity still counts as selected.
		if(selectedApp != null &&
				app.activityInfo.packageName.equals(selectedApp.activityInfo.packageName) &&
				app.activityInfo.name.equals(selectedApp.activityInfo.name)){

			// Replaces the stored selection with this list's own instance of the same activity.
			setSelectedApp(app);
			holder.checkIcon.setImageResource(R.drawable.ic_open_file_selected);
			holder.checkIcon.setVisibility(View.VISIBLE);
		}else{

			// INVISIBLE rather than GONE keeps the icon's space, so the rows stay the same width
			// whether or not they are checked.
			holder.checkIcon.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}

}
