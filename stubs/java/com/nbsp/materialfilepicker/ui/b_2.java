/*
 * Stand-in for the file browser fragment of the material file picker library, which is not
 * served by any registry: it lists one folder through c_2 and hands the entry clicked, file or
 * folder, to its listener.
 */
package com.nbsp.materialfilepicker.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nbsp.materialfilepicker.a.c_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class b_2 extends Fragment {

    private static final String ARG_PATH = "path";
    private static final String ARG_FILTER = "filter";
    private static final String ARG_SHOW_HIDDEN = "show_hidden";
    private static final String ARG_SHOW_FOLDERS = "show_folders";

    private a_2 listener;

    /**
     * Receives the entry clicked in the list.
     */
    public interface a_2 {
        void a(File file);
    }

    public static b_2 a(String path, Pattern filter, boolean showHidden, boolean showFolders) {
        final Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putSerializable(ARG_FILTER, filter);
        args.putBoolean(ARG_SHOW_HIDDEN, showHidden);
        args.putBoolean(ARG_SHOW_FOLDERS, showFolders);
        final b_2 fragment = new b_2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener comes only from this call in this stub, while the library's fragment takes its
     * hosting activity as the listener on attach.
     */
    public void a(a_2 listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Without showFolders, c_2 puts folders through the filter like files.
        final List<File> files = c_2.a(args.getString(ARG_PATH), (Pattern) args.getSerializable(ARG_FILTER),
                !args.getBoolean(ARG_SHOW_FOLDERS), args.getBoolean(ARG_SHOW_HIDDEN));
        final List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }

        final ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.a(files.get(position));
                }
            }
        });
        return list;
    }
}
