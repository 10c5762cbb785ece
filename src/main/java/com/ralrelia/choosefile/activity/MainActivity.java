/*
 * Keeps two pieces of state in step: mList, the entries of the folder shown now, and mChecked, the
 * files checked in any folder. open rebuilds mList from disk on every folder change and copies
 * each file's checked flag back from mChecked before sorting, so checks survive leaving and
 * reopening a folder. Taps and back only call open again or flip one entry. The confirm button
 * passes the checked entries, in the order they were checked, to ChooseModule.mInstance and closes
 * the screen.
 */
package com.ralrelia.choosefile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.FileUtils;
import com.ralrelia.choosefile.ChooseModule;
import com.ralrelia.choosefile.R;
import com.ralrelia.choosefile.model.Mulu;
import com.ralrelia.choosefile.utils.SortComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chooser screen that ChooseModule.chooseMode starts: lists a folder (from the external
 * storage root) in ChooseModule's order, a tap on a folder opens it, back returns to its parent,
 * a tap on a file checks or unchecks it, and the confirm button hands the checked files to
 * ChooseModule.mInstance.
 */
public class MainActivity extends Activity {
    /**
     * The adapter reads this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final List<Mulu> mList = new ArrayList<>();
    // Checked files by path, kept while moving between folders.
    private final Map<String, Mulu> mChecked = new LinkedHashMap<>();
    private ArrayAdapter<Mulu> mAdapter;
    private File mRoot;
    private File mDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choosefile_activity_main);
        // Rows show folders with a trailing slash and files with their readable size; the check
        // mark comes from the Mulu itself, so it follows the entry through sorting and refreshes.
        mAdapter = new ArrayAdapter<Mulu>(this, android.R.layout.simple_list_item_multiple_choice, mList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
                Mulu mulu = getItem(position);
                view.setText(mulu.isDirectory() ? mulu.getName() + "/" : mulu.getName() + "  " + mulu.getSizeHolp());
                view.setChecked(mulu.isChecked());
                return view;
            }
        };
        ListView listView = findViewById(R.id.choosefile_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Mulu mulu = mList.get(position);
            // Folders are never checked; a tap opens them instead.
            if (mulu.isDirectory()) {
                open(new File(mulu.getPath()));
                return;
            }
            // The entry's flag drives its row and mChecked keeps it across folders, so both change
            // together.
            mulu.setChecked(!mulu.isChecked());
            if (mulu.isChecked()) {
                mChecked.put(mulu.getPath(), mulu);
            } else {
                mChecked.remove(mulu.getPath());
            }
            mAdapter.notifyDataSetChanged();
        });
        findViewById(R.id.choosefile_confirm).setOnClickListener(v -> {
            // A copy of the checked values is handed over, so later changes to mChecked do not
            // reach the callback's list.
            ChooseModule.mInstance.onCallBack(new ArrayList<>(mChecked.values()));
            finish();
        });
        // The starting folder is also where back stops climbing.
        mRoot = Environment.getExternalStorageDirectory();
        open(mRoot);
    }

    @Override
    public void onBackPressed() {
        // Back climbs to the parent folder; in the starting folder it closes the chooser.
        if (!mDir.equals(mRoot) && mDir.getParentFile() != null) {
            open(mDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

    private void open(File dir) {
        mDir = dir;
        mList.clear();
        // listFiles gives null for an unreadable folder, and the list is then shown empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                Mulu mulu = new Mulu();
                mulu.setName(file.getName());
                mulu.setPath(file.getAbsolutePath());
                mulu.setDirectory(file.isDirectory());
                // Folders get size 0, so with size sorting they end up among the empty files.
                mulu.setSize(file.isFile() ? file.length() : 0);
                mulu.setSizeHolp(ConvertUtils.byte2FitMemorySize(mulu.getSize(), 1));
                mulu.setType(FileUtils.getFileExtension(file));
                mulu.setTimestamp(file.lastModified());
                // A file checked earlier shows checked again when its folder is reopened, matched
                // by absolute path.
                mulu.setChecked(mChecked.containsKey(mulu.getPath()));
                mList.add(mulu);
            }
        }
        // The sort settings are read from ChooseModule on each open; folders and files are mixed
        // by time or size, not grouped apart.
        Collections.sort(mList, new SortComparator(ChooseModule.sortType, ChooseModule.mSortEnum));
        mAdapter.notifyDataSetChanged();
        setTitle(dir.getAbsolutePath());
    }
}
