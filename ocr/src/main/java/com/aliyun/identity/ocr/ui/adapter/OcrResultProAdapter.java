/*
 * Shows key and value pairs as rows, each a title view above an editable text field. It writes
 * every edit back into the matching ItemBean of the list given to the constructor.
 * onBindViewHolder fills a reused holder and replaces its text watcher, so each holder keeps one
 * watcher at a time. getDataList later reads the edited values out of that same list as a map
 * keyed by the titles.
 */
package com.aliyun.identity.ocr.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aliyun.identity.ocr.R;
import com.aliyun.identity.ocr.widget.OcrContentTitleView;
import com.aliyun.identity.ocr.widget.OcrEditText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OcrResultProAdapter extends RecyclerView.Adapter<OcrResultProAdapter.MViewHolder> {

    /**
     * Finds the title and value views once per inflated row and keeps the watcher attached by the
     * latest bind.
     */
    public static class MViewHolder extends RecyclerView.ViewHolder {
        OcrContentTitleView identity_ocr_title_view;
        OcrEditText identity_ocr_result_page_id_value;
        /** The watcher of the current bind; a rebind replaces it. */
        TextWatcher textWatcher;

        public MViewHolder(@NonNull View itemView) {
            super(itemView);
            identity_ocr_title_view = itemView.findViewById(R.id.identity_ocr_title_view);
            identity_ocr_result_page_id_value = itemView.findViewById(R.id.identity_ocr_result_page_id_value);
        }
    }

    /**
     * The caller's list itself, not a copy, so edits typed into the rows change the caller's
     * ItemBeans.
     */
    private List<ItemBean> dataList;

    public OcrResultProAdapter(List<ItemBean> dataList) {
        this.dataList = dataList;
    }


    @NonNull
    @Override
    public MViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false attaches nothing now; RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_id_card_pro_item, parent, false);
        return new MViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MViewHolder mViewHolder, int position) {
        mViewHolder.identity_ocr_result_page_id_value.setText(dataList.get(position).value);
        mViewHolder.identity_ocr_title_view.setText(dataList.get(position).key);
        // Drops the watcher of the holder's previous bind before adding a new one; otherwise a
        // reused holder would keep every earlier watcher, and each keystroke would fire all of
        // them.
        mViewHolder.identity_ocr_result_page_id_value.removeTextChangedListener(mViewHolder.textWatcher);
        mViewHolder.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Look up the holder's position when the edit happens, not the position it was
                // bound with, because holders are reused for other rows. It has none while the
                // data changed and no layout ran since; that layout binds the row again.
                final int position = mViewHolder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    dataList.get(position).value = s.toString();
                }
            }
        };
        mViewHolder.identity_ocr_result_page_id_value.addTextChangedListener(mViewHolder.textWatcher);
    }

    /**
     * Builds a new map on each call from the current list, so it holds every edit made so far. A
     * key that repeats keeps the later item's value: items (Name, A) then (Name, B) give {Name=B}.
     */
    public Map<String, Object> getDataList() {
        Map<String, Object> dataMap = new HashMap<>();
        for (ItemBean item : this.dataList) {
            dataMap.put(item.key, item.value);
        }
        return dataMap;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }


    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
