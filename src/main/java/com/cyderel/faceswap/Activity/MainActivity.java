/*
 * Entry screen: the pick button asks the gallery for an image through ACTION_PICK on MediaStore's
 * external images, and onActivityResult passes the returned content URI to ScreenEditing as the
 * string extra "URI", which the editor reads back with getStringExtra.
 */
package com.cyderel.faceswap.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cyderel.faceswap.R;
import com.cyderel.faceswap.ScreenEditing;

/**
 * The launcher: picks a photo from the gallery and opens it in ScreenEditing. A cancelled pick
 * stays here.
 */
public class MainActivity extends AppCompatActivity {
    private int pickRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, pickRequestCode);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four checks must hold, so a cancel, a result for another request code or an empty
        // result returns quietly; testing data before data.getData() keeps a null result from
        // throwing.
        if (requestCode == pickRequestCode && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent intent = new Intent(this, ScreenEditing.class);
            intent.putExtra("URI", data.getData().toString());
            startActivity(intent);
        }
    }
}
