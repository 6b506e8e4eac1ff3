/*
 * Depends on static state that ScreenEditing sets when it saves, so it has something to show only
 * after a save: savedImagePath is decoded for the preview, and savedImageUri, read as a file path,
 * becomes the file URI that the share chooser sends.
 */
package com.cyderel.faceswap.Activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.cyderel.faceswap.R;
import com.cyderel.faceswap.ScreenEditing;

import java.io.File;

/**
 * Shows the picture that ScreenEditing saved last, with rounded corners, and shares its file.
 */
public class ShareActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        ImageView savedImage = findViewById(R.id.savedImage);
        // decodeFile returns null for a missing or unreadable file, which leaves the view blank
        // instead of failing.
        savedImage.setImageBitmap(BitmapFactory.decodeFile(ScreenEditing.savedImagePath));

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(ScreenEditing.savedImageUri)));
                startActivity(Intent.createChooser(intent, "Share image"));
            }
        });
    }
}
