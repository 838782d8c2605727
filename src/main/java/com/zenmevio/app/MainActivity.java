/*
 * Shows the main menu's labels in a plain list. onCreate puts an empty ListView on screen and
 * starts the burger-menu configuration request, handing itself over as the delegate. When
 * setOnBurgerMenuConfig is called back, the labels of getMenuItem() fill the list through an
 * ArrayAdapter.
 */
package com.zenmevio.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.zenmevio.app.operations.HBBurgerMenuConfig;
import com.zenmevio.app.operations.HBBurgerMenuConfigDelegate;

import java.util.ArrayList;

/**
 * The start: asks for the burger-menu configuration and lists the main menu's labels once it is
 * ready.
 */
public class MainActivity extends Activity implements HBBurgerMenuConfigDelegate {
    private ListView menuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuList = new ListView(this);
        setContentView(menuList);
        // getResponse only starts the request, so the list stays empty until the callback arrives.
        HBBurgerMenuConfig.getInstance(this, new RequestParams()).getResponse();
    }

    @Override
    public void setOnBurgerMenuConfig() {
        ArrayList<String> labels = new ArrayList<String>();
        for (HBBurgerMenuConfig.Page page : HBBurgerMenuConfig.getMenuItem()) {
            labels.add(page.label);
        }
        menuList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
    }
}
