/*
 * Binds each Country to an item_country row and reuses recycled rows.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.model.Country;

/**
 * Rows of SignInActivity's country list: flag, name and dialling code.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

    public CountryAdapter(Context context) {
        super(context, R.layout.item_country);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_country, parent, false);
        // The flag's resource id is looked up through the app's resources at bind time. Every
        // field is set, so a recycled row shows only this country.
        Country country = getItem(position);
        ((ImageView) view.findViewById(R.id.ivItemCountryFlag)).setImageResource(country.getResId(getContext().getResources()));
        ((TextView) view.findViewById(R.id.tvItemCountryName)).setText(country.getName());
        ((TextView) view.findViewById(R.id.tvItemCountryCode)).setText(country.getCountryCodeStr());
        return view;
    }
}
