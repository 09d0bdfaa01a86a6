/* Stands in for com.muzhi.camerasdk.PhotoPickActivity (the camera SDK's picture picker, not served): a
 * plain picker of the pictures on the device's storage (DCIM and Pictures, newest first). One picture
 * (single_mode) returns at once; else up to max_image are ticked and "完成" returns them. The answer is
 * the asked CameraSdkParameterInfo with image_list set, under "extra_camerasdk_parameter". */
package com.muzhi.camerasdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoPickActivity extends Activity {
    public static final String EXTRA_PARAMETER = "extra_camerasdk_parameter";

    private CameraSdkParameterInfo parameter;
    private final List<File> pictures = new ArrayList<File>();
    private final ArrayList<String> chosen = new ArrayList<String>();
    private Button done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub reads only single_mode and max_image, and never reads show_camera,
        // croper_image or filter_image. So no camera tile appears and no crop or filter step
        // follows a pick, unlike the camera SDK's picker, which offers those steps when they are
        // asked for.
        parameter = (CameraSdkParameterInfo) getIntent().getSerializableExtra(EXTRA_PARAMETER);
        if (parameter == null) {
            parameter = new CameraSdkParameterInfo();
        }
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        Collections.sort(pictures, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        done = new Button(this);
        done.setOnClickListener(v -> finishWith(chosen));
        done.setVisibility(parameter.isSingle_mode() ? View.GONE : View.VISIBLE);
        root.addView(done);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        final Adapter adapter = new Adapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = pictures.get(position).getAbsolutePath();
                if (parameter.isSingle_mode()) {
                    ArrayList<String> one = new ArrayList<String>();
                    one.add(path);
                    finishWith(one);
                } else if (chosen.contains(path)) {
                    chosen.remove(path);
                } else if (chosen.size() >= parameter.getMax_image()) {
                    Toast.makeText(PhotoPickActivity.this, "最多选择" + parameter.getMax_image() + "张图片",
                            Toast.LENGTH_SHORT).show();
                } else {
                    chosen.add(path);
                }
                adapter.notifyDataSetChanged();
                updateDone();
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        updateDone();
        setContentView(root);
    }

    private void collect(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) {
                collect(f);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".gif") || name.endsWith(".webp")) {
                pictures.add(f);
            }
        }
    }

    private void updateDone() {
        done.setText("完成(" + chosen.size() + "/" + parameter.getMax_image() + ")");
        done.setEnabled(!chosen.isEmpty());
    }

    private void finishWith(ArrayList<String> paths) {
        parameter.setImage_list(new ArrayList<String>(paths));
        Bundle b = new Bundle();
        b.putSerializable(EXTRA_PARAMETER, parameter);
        setResult(RESULT_OK, new Intent().putExtras(b));
        finish();
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(PhotoPickActivity.this);
            int size = parent.getWidth() / 3;
            view.setLayoutParams(new GridView.LayoutParams(size > 0 ? size : ViewGroup.LayoutParams.WRAP_CONTENT, size > 0 ? size : 200));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String path = pictures.get(position).getAbsolutePath();
            view.setImageURI(Uri.fromFile(pictures.get(position)));
            view.setColorFilter(chosen.contains(path) ? Color.argb(96, 0, 120, 255) : Color.TRANSPARENT);
            return view;
        }
    }
}
