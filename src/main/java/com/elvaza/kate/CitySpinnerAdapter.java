package com.elvaza.kate;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.elvaza.kate.api.City;

import java.util.ArrayList;

/**
 * Cities found by the server for the typed text, shown by name; the row id is the city id. The
 * filter keeps every city, since the server has already matched them.
 */
public class CitySpinnerAdapter extends ArrayAdapter<City> {

    public CitySpinnerAdapter(Context context, int resource, ArrayList<City> cities) {
        super(context, resource, cities);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).cid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).name);
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object result) {
            return ((City) result).name;
        }
    };
}
