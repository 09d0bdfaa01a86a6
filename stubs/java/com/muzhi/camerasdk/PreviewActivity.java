/* Stands in for com.muzhi.camerasdk.PreviewActivity (the camera SDK's picture preview, not served): shows
 * the pictures of image_list one at a time from position; "删除" drops the one shown, "完成" returns the
 * list that is left (as the asked CameraSdkParameterInfo under "extra_camerasdk_parameter"). */
package com.muzhi.camerasdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.io.File;
import java.util.ArrayList;

public class PreviewActivity extends Activity {
    private CameraSdkParameterInfo parameter;
    private ArrayList<String> images;
    private int position;
    private ImageView image;
    private TextView count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parameter = (CameraSdkParameterInfo) getIntent().getSerializableExtra(PhotoPickActivity.EXTRA_PARAMETER);
        if (parameter == null) {
            parameter = new CameraSdkParameterInfo();
        }
        images = new ArrayList<String>(parameter.getImage_list());
        position = Math.max(0, Math.min(parameter.getPosition(), images.size() - 1));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        count = new TextView(this);
        bar.addView(count);
        Button delete = new Button(this);
        delete.setText("删除");
        delete.setOnClickListener(v -> {
            if (!images.isEmpty()) {
                images.remove(position);
                position = Math.min(position, images.size() - 1);
                show();
            }
        });
        bar.addView(delete);
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(v -> {
            parameter.setImage_list(images);
            Bundle b = new Bundle();
            b.putSerializable(PhotoPickActivity.EXTRA_PARAMETER, parameter);
            setResult(RESULT_OK, new Intent().putExtras(b));
            finish();
        });
        bar.addView(done);
        root.addView(bar);
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // a tap shows the next picture
        image.setOnClickListener(v -> {
            if (!images.isEmpty()) {
                position = (position + 1) % images.size();
                show();
            }
        });
        root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        show();
        setContentView(root);
    }

    private void show() {
        count.setText(images.isEmpty() ? "0/0" : (position + 1) + "/" + images.size());
        image.setImageURI(images.isEmpty() ? null : Uri.fromFile(new File(images.get(position))));
    }
}
