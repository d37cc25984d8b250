package ro.lanteno.trenuri;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Fills a train's services grid. The services come as Train.getServices() gives them, each image
 * name followed by a comma, e.g. "cls1.png,bufet.png,"; each shows as R.drawable.serv_<name>.
 * A name with no such drawable is left out.
 */
public class ServiceImageAdapter extends BaseAdapter {
	private Context ctx;
	private ArrayList<Integer> images = new ArrayList<Integer>();

	public ServiceImageAdapter(Context ctx, String services) {
		this.ctx = ctx;
		for (String img : services.split(",")) {
			// "cls1.png" gives serv_cls1
			int dot = img.lastIndexOf('.');
			String name = "serv_" + (dot < 0 ? img : img.substring(0, dot));
			int resId = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
			if (resId != 0) {
				images.add(resId);
			}
		}
	}

	public int getCount() {
		return images.size();
	}

	public Object getItem(int position) {
		return images.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(ctx);
		}
		imageView.setImageResource(images.get(position));
		return imageView;
	}
}
