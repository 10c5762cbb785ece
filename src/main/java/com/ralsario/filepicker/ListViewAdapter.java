/*
 * Binds an array of DocumentFile entries to rows of the file_item layout, showing each entry's
 * name, its modification day, and either a folder's item count or a file's size. Rows are recycled
 * through a ViewHolder kept in each view's tag, so the view lookups run only once per inflated
 * row.
 */
package com.ralsario.filepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ListViewAdapter extends ArrayAdapter<DocumentFile> {
    /**
     * The same array handed to ArrayAdapter; getView reads it directly by position.
     */
    DocumentFile[] list;
    public ListViewAdapter(@NonNull Context context, int resource, @NonNull DocumentFile[] objects) {
        super(context,resource,objects);
        list=objects;
    }
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and its five views are looked up once; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.fileIcon = convertView.findViewById(R.id.fileIcon);
            viewHolder.fileName = convertView.findViewById(R.id.fileName);
            viewHolder.fileTime = convertView.findViewById(R.id.fileTime);
            viewHolder.fileCount = convertView.findViewById(R.id.fileCount);
            viewHolder.linkTo = convertView.findViewById(R.id.linkTo);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        @SuppressWarnings("ConstantConditions") DocumentFile file = list[position];

        viewHolder.fileName.setText(file.getName());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // lastModified is in epoch milliseconds and prints as yyyy-MM-dd in the device's default
        // time zone.
        String formattedTime = sdf.format(new Date(file.lastModified()));
        viewHolder.fileTime.setText(formattedTime);

        if (file.isDirectory()) {
            // A folder lists its children on every bind just to show their count, so binding
            // folder rows costs one provider query each.
            viewHolder.fileCount.setText(file.listFiles().length + "项");
            viewHolder.fileIcon.setImageResource(R.drawable.icon_folder);
            // Only folder rows show the linkTo arrow, marking rows that open another level.
            viewHolder.linkTo.setVisibility(View.VISIBLE);
        } else {
            // Integer division gives whole kilobytes, e.g. 1500 bytes reads 1KB and anything under
            // 1024 bytes reads 0KB.
            viewHolder.fileCount.setText(file.length() / 1024 + "KB");
            viewHolder.fileIcon.setImageResource(R.drawable.icon_file);
            viewHolder.linkTo.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView fileIcon;
        TextView fileName;
        TextView fileTime;
        TextView fileCount;
        ImageView linkTo;
    }
}
