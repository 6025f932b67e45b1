/*
 * Shows the shared alarm list MyApplication.list as grid rows with a thumbnail, a duration and a
 * time. Row views are reused through a ViewHolder kept in the view tag. For each row it looks for
 * a stored image named after the device, channel port and alarm id under the RingImage folder.
 * When the image exists, show decodes a reduced bitmap, which is cached on the RingInfo entry.
 * Count and content follow the shared list directly, so changes to the list must be followed by
 * notifyDataSetChanged.
 */
package com.veldelor.ring;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import so.eliu.hy.DeviceInfo;
import so.eliu.hy.MyApplication;
import so.eliu.hy.R;

public class DataAdapter extends BaseAdapter {

    Context mContext;

    public DataAdapter(Context context) {
        mContext = context;
    }

    /**
     * Caches the three child views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        ImageView iv_grid_item;
        TextView tvtime_grid_item;
        TextView tvlong_grid_item;
    }

    @Override
    public int getCount() {
        return MyApplication.list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder holder = null;
        if (convertView != null) {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        } else {
            holder = new ViewHolder();
            v = View.inflate(mContext, R.layout.grid_item, null);
            holder.iv_grid_item = (ImageView) v.findViewById(R.id.iv_grid_item);
            holder.tvtime_grid_item = (TextView) v.findViewById(R.id.tvtime_grid_item);
            holder.tvlong_grid_item = (TextView) v.findViewById(R.id.tvlong_grid_item);
            v.setTag(holder);
        }
        // Once the list screen has been left, no row is returned, even though the view was already
        // prepared above.
        if (MyApplication.isOutOfRingListView) {
            return null;
        }
        // For device 12, channel port 3 and alarm 105 the file is RingImage/12-3-105.jpg under the
        // image folder.
        File file = new File(DeviceInfo.imagePath.getAbsolutePath() + "/RingImage/"
                + MyApplication.list.get(position).DeviceId + "-"
                + MyApplication.list.get(position).ChannelPort + "-"
                + MyApplication.list.get(position).AlarmId + ".jpg");
        if (file.exists()) {
            MyApplication.list.get(position).bitmap = show(file);
        }

        // With no file, the bitmap is whatever the entry already holds, possibly null after
        // scrolling cleared it.
        holder.iv_grid_item.setImageBitmap(MyApplication.list.get(position).bitmap);
        holder.tvlong_grid_item.setText("时长：" + MyApplication.list.get(position).Duration + "秒");
        holder.tvtime_grid_item.setText(MyApplication.list.get(position).AlarmTime);


        return v;
    }

    /**
     * Decodes in two passes: first only the size, then the pixels at a reduced scale, so large
     * images are never loaded at full size.
     */
    public Bitmap show(File file) {
        try {
            // 只解码图片边沿，获取宽高
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            // 获取图片的宽和高
            int w = opts.outWidth;
            int h = opts.outHeight;
            // Integer ratios against a 300 by 400 target; a 1280 by 720 image gives 4 and 1, so
            // the larger factor 4 is used and the result is about 320 by 180.
            int xSize = w / 300;

            int ySize = h / 400;

            if (xSize > 1 || ySize > 1) {
                if (xSize > ySize)
                    opts.inSampleSize = xSize;
                else
                    opts.inSampleSize = ySize;
            } else {
                // Both ratios are at most 1 only up to 599 by 799, so smaller images decode at
                // full size.
                opts.inSampleSize = 1;
            }
            // 真正解码图片
            opts.inJustDecodeBounds = false;

            return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

        } catch (Exception e) {
            // Any failure is printed and the method returns null.
            e.printStackTrace();
        }
        return null;
    }
}
