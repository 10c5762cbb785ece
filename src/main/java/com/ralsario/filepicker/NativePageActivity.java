/*
 * Full-screen list browser for a document tree whose URI arrives as the filePath string extra.
 * Tapping a folder re-renders the same ListView with that folder's children. Tapping a file copies
 * it through FileUtil.saveFileToTempDir and finishes with RESULT_OK and the copy's path in the
 * respond extra, while the back arrow finishes with result code 112. tempLastDir remembers the
 * folder last shown, so the back key steps up through parents before closing.
 */
package com.ralsario.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class NativePageActivity extends Activity {

    TextView navBarTitle;
    ListView listView;

    /**
     * Name of the root tree document; onBackPressed steps up through folders only while it is
     * non-null.
     */
    String packageName;

    /**
     * Folder most recently opened by a tap or by going back; null until the first folder tap, so
     * back at the root closes the activity.
     */
    DocumentFile tempLastDir;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //内容延伸到状态栏下方，并使用浅色状态栏样式
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        // Content is laid out under the status bar, whose icons turn dark to suit a light
        // background.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(option);

        setContentView(R.layout.activity_list);
        ImageView backBtn = findViewById(R.id.back);
        navBarTitle = findViewById(R.id.navbartitle);
        listView = findViewById(R.id.lv1);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The caller receives code 112 with an empty intent when the user leaves through
                // the back arrow.
                setResult(112, intent);
                finish();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {

            String uriStr = intent.getStringExtra("filePath");
            // The string is the tree URI that FileUtil.showAppDataFilePicker puts in the filePath
            // extra.
            Uri uri = Uri.parse(uriStr);

            DocumentFile documentFile = DocumentFile.fromTreeUri(NativePageActivity.this, uri);
            // fromTreeUri gives the tree's root document, whose name is kept as packageName.
            packageName = documentFile.getName();
            showFileListOnUI(documentFile);
        }
    }

    private void showFileListOnUI( DocumentFile documentFile) {
        Log.d("LemonUtil","包名："+documentFile.getName());
        navBarTitle.setText(documentFile.getName());

        if (documentFile.isDirectory()) {
            DocumentFile[] fileList = documentFile.listFiles();
            // An empty folder hides the list instead of showing empty rows; an entry that isn't a
            // folder only changes the title.
            if (fileList.length == 0) {
                listView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.VISIBLE);
                // A new adapter and click listener are set for each folder shown, so fileList in
                // the listener always matches the rows on screen.
                ListViewAdapter mAdapter = new ListViewAdapter(this, R.layout.file_item, fileList);
                listView.setAdapter(mAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        DocumentFile clickFile = fileList[position];
                        if (clickFile.isDirectory()) {
                            tempLastDir = clickFile;
                            showFileListOnUI(clickFile);
                        } else {
                            // A failed copy returns null, handed back as a missing path.
                            File targetFile = FileUtil.saveFileToTempDir(NativePageActivity.this, clickFile.getUri());
                            String targetPath = targetFile != null ? targetFile.getAbsolutePath() : null;
                            Log.d("LemonUtil", "copyFileToTemp: " + targetPath);

                            // 返回给uniapp所需的回调数据
                            Intent intent = new Intent();
                            intent.putExtra("respond", targetPath);
                            // RESULT_OK goes back under the request code the caller passed to
                            // startActivityForResult.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Closes when still at the root, the folder without a parent.
        if (tempLastDir == null || packageName == null || tempLastDir.getParentFile() == null){
            // 系统默认行为 关闭当前Activity
            super.onBackPressed();
        }else{
            // 切换到上一级目录
            tempLastDir = tempLastDir.getParentFile(); // 获取上一级目录的DocumentFile对象
            // Once the root, whose DocumentFile has no parent, is shown again, the next back press
            // closes the activity.
            showFileListOnUI(tempLastDir);
        }
    }
}
