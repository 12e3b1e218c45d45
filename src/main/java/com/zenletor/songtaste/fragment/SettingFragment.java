/*
 * Builds the settings screen: a title, back controls, the size of the song cache folder, a
 * clear-cache action, a toggle saved through PrefUtils, an about entry and a sleep timer. Taps on
 * the rows go through one onClick switch. The sleep timer opens a single-choice dialog whose
 * choice is kept in index and click, and beginClose turns that index into milliseconds for
 * AutoCloseService. Clearing the cache asks first, then deletes the song folder and drops the song
 * table on a worker thread.
 */
package com.zenletor.songtaste.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.activity.MainActivity;
import com.zenletor.songtaste.constant.FileConstants;
import com.zenletor.songtaste.db.DbHelper;
import com.zenletor.songtaste.db.SongTable;
import com.zenletor.songtaste.service.AutoCloseService;
import com.zenletor.songtaste.util.PrefUtils;
import com.zenletor.songtaste.util.Util;

import java.io.File;

public class SettingFragment extends Fragment implements View.OnClickListener {

    private TextView space, go_back;
    private RelativeLayout clear ,ll_about,auto_close;
    private TextView title;
    private LinearLayout ll;
    private ToggleButton togglebutton;
    /**
     * Last item picked in the sleep-timer dialog; it outlives the dialog, which is why click
     * exists.
     */
    private int index;
    /**
     * Whether an item was tapped since autoClose last opened; without it, confirming an untouched
     * dialog would reuse an index from an earlier one.
     */
    private boolean click;
    /**
     * Dialog labels by index: none, then 5, 15, 30, 60, 90 and 120 minutes; beginClose multiplies
     * one minute by the same numbers, so the two must stay in step.
     */
    final String[] times = { "无", "5分钟", "15分钟", "30分钟", "60分钟", "90分钟", "120分钟" };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting, container, false);
        title =(TextView) view.findViewById(R.id.content);
        title.setText("设置");

        go_back =(TextView) view.findViewById(R.id.go_back);
        go_back.setOnClickListener(this);

        ll_about =(RelativeLayout) view.findViewById(R.id.about);
        ll_about.setOnClickListener(this);


        ll =(LinearLayout) view.findViewById(R.id.up_back);
        ll.setOnClickListener(this);

        space =(TextView) view.findViewById(R.id.space);
        // Total size of the files under the song folder, read once when the view is built.
        space.setText(Util.convertFileSize(Util.getTotalSizeOfFilesInDir(new File(FileConstants.SDCARD_PATH_SONG_TASTE))));

        clear =(RelativeLayout)view.findViewById(R.id.clear);
        clear.setOnClickListener(this);

        togglebutton =(ToggleButton)view.findViewById(R.id.togglebutton);
        // Starts from the saved value and each change is written back by the listener below;
        // TuijianAlbumFragment reads the same value to decide whether to confirm playing off
        // Wi-Fi.
        togglebutton.setChecked(PrefUtils.getToggleStatus());
        togglebutton.setOnClickListener(this);
        togglebutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                togglebutton.setChecked(isChecked);
                PrefUtils.setToggleStatus(isChecked);
            }
        });

        auto_close =(RelativeLayout)view.findViewById(R.id.auto_close);
        auto_close.setOnClickListener(this);
        return view;
    }
    @Override
    public void onClick(View v) {
        // The casts require this fragment to be hosted by MainActivity; both back controls lead to
        // doBack, and the about row swaps in a new AboutFragment.
        switch (v.getId()) {
            case R.id.auto_close:
                autoClose();
                break;
            case R.id.clear:
                showDialog();
                break;
            case R.id.about:
                AboutFragment about =new AboutFragment();
                ((MainActivity) getActivity()).changeFragment(about);
                break;
            case R.id.up_back:
                ((MainActivity) getActivity()).doBack();
                break;
            case R.id.go_back:
                ((MainActivity) getActivity()).doBack();
                break;
            default:
                break;
        }
    }

    /**
     * 定时关闭
     */

    private void autoClose() {
        // Reset on each opening so that confirming without a tap counts as item 0, the one shown
        // checked.
        click = false;
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("请您选择定时关闭时间:");
        // Item 0 starts checked; a tap only records the choice, and nothing is started until the
        // confirm button.
        dialog.setSingleChoiceItems(times, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                index = i;
                click = true;
            }
        });
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!click) {
                    index = 0;
                }
                // Index 0 still goes to beginClose, with a delay of zero, and the toast reports
                // the timer as cancelled; other indexes name their label, so index 2 reports 15
                // minutes.
                if (index == 0) {
                    beginClose(index);
                    Toast.makeText(getActivity(), "您已取消自动关闭~", Toast.LENGTH_SHORT).show();
                }
                else {
                    beginClose(index);
                    Toast.makeText(getActivity(), "小众音乐将在" + times[index] + "后自动关闭~", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }
    /**
     * 开始计时  关闭音乐
     */
    private void beginClose(int i) {
        // One minute in milliseconds, scaled by the minutes for the index: index 3 gives 60000 ×
        // 30 = 1800000 and index 0 gives 0. An index outside 0 to 6, which the dialog never
        // yields, would keep one minute.
        long delayMillis = 60 * 1000;
        switch (i) {
            case 0:
                delayMillis *= 0;
                break;
            case 1:
                delayMillis *= 5;
                break;
            case 2:
                delayMillis *= 15;
                break;
            case 3:
                delayMillis *= 30;
                break;
            case 4:
                delayMillis *= 60;
                break;
            case 5:
                delayMillis *= 90;
                break;
            case 6:
                delayMillis *= 120;
                break;
            default:
                break;
        }
        Intent it = new Intent(getActivity(), AutoCloseService.class);
        // The delay goes to AutoCloseService as a long extra named time; the service is started on
        // every confirm, the zero case included.
        it.putExtra("time", delayMillis);
        getActivity().startService(it);
    }
    /**
     * 显示对话框 清理缓存
     */
    private void showDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("提示");
        dialog.setMessage("您确定要清空缓存吗？");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // File deletion and the table drop run off the main thread so the dialog can close
                // at once; getActivity() is read on that thread when it reaches the drop.
                new Thread() {
                    @Override
                    public void run() {
                        //删除目录下的文件
                        Util.deleteDir(new File(FileConstants.SDCARD_PATH_SONG_TASTE));
                        //清空DB中数据
                        try {
                            // Any exception from dropping the song table is caught and ignored, so
                            // the files stay deleted either way.
                            DbHelper.getDb(getActivity()).dropTable(SongTable.class);
                        } catch (Exception e) {

                        }
                    }
                }.start();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
