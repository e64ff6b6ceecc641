/*
 * Takes a name and an ID number and checks only their form on this screen. A valid pair opens the
 * game and closes this screen; nothing entered is kept or passed on.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.obveto.csty.R;

/**
 * 实名认证页面
 */
public class RealNameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_name);
        EditText nameEt = findViewById(R.id.nameEt);
        EditText idCardEt = findViewById(R.id.idCardEt);
        findViewById(R.id.confirmBtn).setOnClickListener(v -> {
            String name = nameEt.getText().toString().trim();
            String idCard = idCardEt.getText().toString().trim();
            if (name.isEmpty() || idCard.isEmpty()) {
                Toast.makeText(this, "请输入姓名和身份证号", Toast.LENGTH_SHORT).show();
            } else if (!idCard.matches("\\d{17}[\\dX]")) {
                Toast.makeText(this, "身份证号格式错误", Toast.LENGTH_SHORT).show();
            } else {
                startActivity(new Intent(this, AppActivity.class));
                // Finishing removes this screen, so Back from the game does not return to it.
                finish();
            }
        });
    }
}
