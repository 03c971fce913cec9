/*
 * A row view for a file entry. It inflates the item layout into itself, keeps references to its
 * child views, and takes the checkbox's starting state from the IconifiedText passed in. Callers
 * then fill it through setters for name, info, type, time, favourite flag and selection. The plain
 * icon and the framed thumbnail take turns: setFrameIcon with a drawable hides the icon, and with
 * null brings the icon back. The checkbox's visibility (setSelectable) and its checked state
 * (setSelected) are set separately.
 */
package uk.fenvivel.filebox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconifiedTextView extends LinearLayout {
	private ImageView mIcon;
	private TextView mText;
	private TextView mInfo;
	private TextView mType;
	private TextView mMtime;
	private FrameLayout mFrame;
	private ImageView mFrameIcon;
	private ImageView favoriteIndicator;
	private CheckBox selectedIndicator;
	
	
	private boolean selectable;

	public IconifiedTextView(Context context, IconifiedText aIconifiedText) {
		super(context);
	    // Layout inflation
	    LayoutInflater inflater = (LayoutInflater)
	        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // With attachToRoot true, the inflated views become children of this LinearLayout, which
	    // is why the findViewById calls below find them.
	    inflater.inflate(R.layout.filelist_item, this, true);
	    
	    mIcon = (ImageView)findViewById(R.id.icon);
	    mFrame = (FrameLayout)findViewById(R.id.img_icon);
	    mFrameIcon = (ImageView)findViewById(R.id.img_thumb);
	    mText = (TextView)findViewById(R.id.text);
	    mInfo = (TextView)findViewById(R.id.info); 
	    mType = (TextView)findViewById(R.id.type);
	    mMtime = (TextView)findViewById(R.id.mtime);
	    favoriteIndicator = (ImageView)findViewById(R.id.favorite_indicator);
	    selectedIndicator = (CheckBox)findViewById(R.id.selected);
	    selectedIndicator.setChecked(aIconifiedText.isSelected());
	}

	public void setText(String words){
		mText.setText(words);
	}
	public void setInfo(String info){
		mInfo.setText(info);
	}
	/**
	 * This makes the plain icon visible but does not hide the frame, so a caller wanting only the
	 * icon also calls setFrameIcon(null).
	 */
	public void setIcon(Drawable bullet) {
		mIcon.setVisibility(VISIBLE);
	    mIcon.setImageDrawable(bullet);
	}
	public void setFrameIcon(Drawable bullet) {
		if(bullet == null) { 
			mFrame.setVisibility(GONE);
			mIcon.setVisibility(VISIBLE);
		} else {
			mFrame.setVisibility(VISIBLE);
			mIcon.setVisibility(GONE);
			mFrameIcon.setImageDrawable(bullet);
		}
	}
	public void setType(String type){
		mType.setText(type);
	}
	public void setMtime(String mtime){
		mMtime.setText(mtime);
	}
	public void setFavorite(boolean isFavorite){
		favoriteIndicator.setVisibility(isFavorite?VISIBLE:GONE);
	}
	public void setSelectable(boolean isSelectable){
		selectable = isSelectable;
		if(selectable) {
			selectedIndicator.setVisibility(VISIBLE);
		} else {
			selectedIndicator.setVisibility(GONE);
		}
	}
	/**
	 * This overrides View.setSelected without calling super. Any call to it only changes the
	 * checkbox, and the view's own selected state stays as it was.
	 */
	public void setSelected(boolean isSelected){
		selectedIndicator.setChecked(isSelected);
	}
}
