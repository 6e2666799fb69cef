/*
 * Shows the compare result as a list with a title row followed by one row per compared file, each
 * row holding this phone's archive on one side, the other phone's on the other, and an arrow for
 * the chosen sync operation. All data comes from the ArchivesCompareList singleton: rows are
 * looked up by index, and each side is found again by file name, so a side that lacks the file is
 * shown blank. Binding picks a default operation from the compare state, tapping a row cycles it,
 * and setOperationState redraws the arrow and greys the side that will be overwritten, or both
 * when nothing syncs.
 */
package com.milenor.www.mysafe.sync;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.ArchivesDetail.ArchivesFileListActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.ArchivesStruct;

import java.text.SimpleDateFormat;

public class SyncFromOtherAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * Holds the last row view inflated; it is only read inside onCreateViewHolder.
     */
    private View view;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 is a data row; any other type, which getItemViewType gives only for position 0,
        // gets the title layout.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sync, parent, false);
            final SyncFromOtherItemViewHolder viewHolder = new SyncFromOtherItemViewHolder(view);
            LinearLayout linearLayout = view.findViewById(R.id.archivesItems);
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than at creation because the holder
                    // is reused for other rows; minus one skips the title row, so adapter position
                    // 3 is compare index 2.
                    int position = viewHolder.getAdapterPosition() - 1;
                    changeOperation(viewHolder , position);
                }
            });
            return viewHolder;
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sync_title, parent, false);
            return new SyncTitleItemViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof SyncFromOtherItemViewHolder) {
            // Row positions are shifted by one for the title row, so position 1 reads compare
            // index 0.
            int curIndex=position-1;
            ArchiveCompareStruct compareStruct=ArchivesCompareList.getInstance().getCompareArchivesMap().get(curIndex);
            String curFileName=compareStruct.getFileName();
            //phone部分内容填写
            int firstIndex=ArchivesCompareList.getInstance().findArchiveByFileName(curFileName,false);
            if(firstIndex>=0)
            {
                ((SyncFromOtherItemViewHolder) holder).txtArchivesName.setText(ArchivesCompareList.getInstance().getThisPhoneArchivesLists().get(firstIndex).getArchivesName());
                ((SyncFromOtherItemViewHolder) holder).txtArchivesCount.setText(""+ArchivesCompareList.getInstance().getThisPhoneArchivesLists().get(firstIndex).getArchiveCount());
                ((SyncFromOtherItemViewHolder) holder).txtFileSize.setText(ArchivesCompareList.getInstance().getThisPhoneArchivesLists().get(firstIndex).getArchivesSize()/1024+"k");
                if (ArchivesCompareList.getInstance().getThisPhoneArchivesLists().get(firstIndex).getArchivesDate() != null) {
                    // A new formatter is made per bind; a null date empties the field so a value
                    // from a recycled row does not linger.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    ((SyncFromOtherItemViewHolder) holder).txtFileTime.setText(format.format(ArchivesCompareList.getInstance().getThisPhoneArchivesLists().get(firstIndex).getArchivesDate()));
                } else {
                    ((SyncFromOtherItemViewHolder) holder).txtFileTime.setText("");
                }
                // The stored image name is lowercased and trimmed because setImageSrc matches
                // exact lowercase names.
                String curImageSrc = ArchivesCompareList.getInstance().getThisPhoneArchivesLists().get(firstIndex).getImageSrc().toLowerCase().trim();
                setImageSrc(((SyncFromOtherItemViewHolder)holder).imgArchive, curImageSrc,true);
            } else {
                // a recycled row keeps nothing of the archive it showed before
                ((SyncFromOtherItemViewHolder) holder).txtArchivesName.setText("");
                ((SyncFromOtherItemViewHolder) holder).txtArchivesCount.setText("");
                ((SyncFromOtherItemViewHolder) holder).txtFileSize.setText("");
                ((SyncFromOtherItemViewHolder) holder).txtFileTime.setText("");
                ((SyncFromOtherItemViewHolder) holder).imgArchive.setImageDrawable(null);
            }

            //other部分内容填写
            int secondIndex=ArchivesCompareList.getInstance().findArchiveByFileName(curFileName,true);
            if(secondIndex>=0)
            {
                ((SyncFromOtherItemViewHolder) holder).txtArchivesNameOther.setText(ArchivesCompareList.getInstance().getOtherArchivesLists().get(secondIndex).getArchivesName());
                ((SyncFromOtherItemViewHolder) holder).txtArchivesCountOther.setText(""+ArchivesCompareList.getInstance().getOtherArchivesLists().get(secondIndex).getArchiveCount());
                ((SyncFromOtherItemViewHolder) holder).txtFileSizeOther.setText(ArchivesCompareList.getInstance().getOtherArchivesLists().get(secondIndex).getArchivesSize()/1024+"k");
                if (ArchivesCompareList.getInstance().getOtherArchivesLists().get(secondIndex).getArchivesDate() != null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    ((SyncFromOtherItemViewHolder) holder).txtFileTimeOther.setText(format.format(ArchivesCompareList.getInstance().getOtherArchivesLists().get(secondIndex).getArchivesDate()));
                } else {
                    ((SyncFromOtherItemViewHolder) holder).txtFileTimeOther.setText("");
                }
                // The other phone's icon name is derived from its archive type and written back
                // into its struct, because setOtherItemEnable reads that image name during
                // setOperationState below.
                String otherImageSrc=getArchiveImageNameByType(ArchivesCompareList.getInstance().getOtherArchivesLists().get(secondIndex).getArchivesType());
                ArchivesCompareList.getInstance().getOtherArchivesLists().get(secondIndex).setImageSrc(otherImageSrc);
                setImageSrc(((SyncFromOtherItemViewHolder)holder).imgArchiveOther,otherImageSrc,true);
            } else {
                ((SyncFromOtherItemViewHolder) holder).txtArchivesNameOther.setText("");
                ((SyncFromOtherItemViewHolder) holder).txtArchivesCountOther.setText("");
                ((SyncFromOtherItemViewHolder) holder).txtFileSizeOther.setText("");
                ((SyncFromOtherItemViewHolder) holder).txtFileTimeOther.setText("");
                ((SyncFromOtherItemViewHolder) holder).imgArchiveOther.setImageDrawable(null);
            }

            // map the compare state to the default sync operation, on the first bind only: a later
            // bind (scrolled back on screen, list refreshed) keeps the operation the user chose
            if (compareStruct.getSyncOperation() < 0) {
                // Equal copies default to no sync; a file that exists only on one side, or is
                // newer there, defaults to copying from that side.
                if (compareStruct.getCompareState()==ArchivesCompareList.COMPARE_EQUAL) {
                    ArchivesCompareList.getInstance().getCompareArchivesMap().get(curIndex).setSyncOperation(ArchivesCompareList.OPER_NO_SYNC);
                } else if (compareStruct.getCompareState()==ArchivesCompareList.COMPARE_ONLY_OTHER) {
                    ArchivesCompareList.getInstance().getCompareArchivesMap().get(curIndex).setSyncOperation(ArchivesCompareList.OPER_OTHER_TO_THIS);
                } else if (compareStruct.getCompareState()==ArchivesCompareList.COMPARE_ONLY_THIS) {
                    ArchivesCompareList.getInstance().getCompareArchivesMap().get(curIndex).setSyncOperation(ArchivesCompareList.OPER_THIS_TO_OTHER);
                } else if (compareStruct.getCompareState()==ArchivesCompareList.COMPARE_NEW_OTHER) {
                    ArchivesCompareList.getInstance().getCompareArchivesMap().get(curIndex).setSyncOperation(ArchivesCompareList.OPER_OTHER_TO_THIS);
                } else if (compareStruct.getCompareState()==ArchivesCompareList.COMPARE_NEW_THIS) {
                    ArchivesCompareList.getInstance().getCompareArchivesMap().get(curIndex).setSyncOperation(ArchivesCompareList.OPER_THIS_TO_OTHER);
                }
            }
            // Runs after both sides are filled so its colours and enabled or greyed icons replace
            // those set above; an operation still negative, from a compare state none of the
            // branches matched, leaves the arrow and colours unchanged.
            setOperationState((SyncFromOtherItemViewHolder) holder, curIndex, firstIndex, secondIndex);
        } else if (holder instanceof SyncTitleItemViewHolder) {

        }

    }

    // cycles the sync operation: 0 -> 1 -> 2 -> 0
    private void changeOperation(SyncFromOtherItemViewHolder holder, int itemIndex)
    {
        // The choice is stored in the shared struct, which doSync in the activity reads; a value
        // outside the three known operations matches no branch and is left as is.
        int currentOperation=ArchivesCompareList.getInstance().getCompareArchivesMap().get(itemIndex).getSyncOperation();
        String fileName=ArchivesCompareList.getInstance().getCompareArchivesMap().get(itemIndex).getFileName();
        if (currentOperation==ArchivesCompareList.OPER_NO_SYNC) {
            ArchivesCompareList.getInstance().getCompareArchivesMap().get(itemIndex).setSyncOperation(ArchivesCompareList.OPER_OTHER_TO_THIS);
        } else if (currentOperation==ArchivesCompareList.OPER_OTHER_TO_THIS) {
            ArchivesCompareList.getInstance().getCompareArchivesMap().get(itemIndex).setSyncOperation(ArchivesCompareList.OPER_THIS_TO_OTHER);
        } else if (currentOperation==ArchivesCompareList.OPER_THIS_TO_OTHER) {
            ArchivesCompareList.getInstance().getCompareArchivesMap().get(itemIndex).setSyncOperation(ArchivesCompareList.OPER_NO_SYNC);
        }
        // Both sides are looked up again by file name rather than kept from the bind, and only
        // this holder is redrawn; the adapter is not notified.
        int firstIndex=ArchivesCompareList.getInstance().findArchiveByFileName(fileName,false);
        int secondIndex=ArchivesCompareList.getInstance().findArchiveByFileName(fileName,true);
        setOperationState(holder, itemIndex, firstIndex, secondIndex);
    }

    /**
     * The source side is shown enabled and the target greyed: OTHER_TO_THIS lights the other
     * phone's side with a left arrow, THIS_TO_OTHER lights this phone's side with a right arrow,
     * and NO_SYNC greys both.
     */
    private void setOperationState(SyncFromOtherItemViewHolder holder, int curIndex, int firstIndex, int secondIndex)
    {
        if (ArchivesCompareList.getInstance().getCompareArchivesMap().get(curIndex).getSyncOperation()==ArchivesCompareList.OPER_NO_SYNC) {
            holder.imageSyncType.setImageResource(R.drawable.no);
            setThisItemEnable(holder,firstIndex,false);
            setOtherItemEnable(holder,secondIndex, false);
        }
        else
            if (ArchivesCompareList.getInstance().getCompareArchivesMap().get(curIndex).getSyncOperation()==ArchivesCompareList.OPER_OTHER_TO_THIS) {
                holder.imageSyncType.setImageResource(R.drawable.left_red);
                setThisItemEnable(holder,firstIndex,false);
                setOtherItemEnable(holder,secondIndex, true);
            }
            else
                if (ArchivesCompareList.getInstance().getCompareArchivesMap().get(curIndex).getSyncOperation()==ArchivesCompareList.OPER_THIS_TO_OTHER) {
                    holder.imageSyncType.setImageResource(R.drawable.right_green);
                    setThisItemEnable(holder,firstIndex,true);
                    setOtherItemEnable(holder,secondIndex, false);
                }
    }

    /**
     * Only the name and count change colour; size and time keep theirs. A negative index means
     * this phone lacks the file, so the icon blanked in onBindViewHolder is left alone.
     */
    private void setThisItemEnable(SyncFromOtherItemViewHolder holder,int itemIndex,boolean isEnable)
    {
        int txtColor;
        if (isEnable) txtColor=Color.BLACK;
        else txtColor=Color.GRAY;
        holder.txtArchivesName.setTextColor(txtColor);
        holder.txtArchivesCount.setTextColor(txtColor);
        if(itemIndex>=0) {
            String curImageSrc = ArchivesCompareList.getInstance().getThisPhoneArchivesLists().get(itemIndex).getImageSrc().toLowerCase().trim();
            setImageSrc(holder.imgArchive, curImageSrc,isEnable);
        }
    }

    /**
     * Same as setThisItemEnable for the other phone's side; its image name is the one
     * onBindViewHolder wrote from the archive type.
     */
    private void setOtherItemEnable(SyncFromOtherItemViewHolder holder,int itemIndex,boolean isEnable)
    {
        int txtColor;
        if (isEnable) txtColor=Color.BLACK;
        else txtColor=Color.GRAY;
        holder.txtArchivesNameOther.setTextColor(txtColor);
        holder.txtArchivesCountOther.setTextColor(txtColor);
        if(itemIndex>=0) {
            String curImageSrc = ArchivesCompareList.getInstance().getOtherArchivesLists().get(itemIndex).getImageSrc().toLowerCase().trim();
            setImageSrc(holder.imgArchiveOther, curImageSrc,isEnable);
        }
    }



    /**
     * Expects a lowercase, trimmed name; each known name has a normal icon and a greyed one with
     * the _0 suffix, chosen by isEnable, while any other name gets one generic icon whatever
     * isEnable is.
     */
    private void setImageSrc(ImageView imgArchive, String curImageSrc,boolean isEnable) {
        if (curImageSrc.equals("password")) {
            if(isEnable)
                imgArchive.setImageResource(R.drawable.password);
            else
                imgArchive.setImageResource(R.drawable.password_0);
        } else if (curImageSrc.equals("document")) {
            if(isEnable)
                imgArchive.setImageResource(R.drawable.document);
            else
                imgArchive.setImageResource(R.drawable.document_0);
        } else if (curImageSrc.equals("photo")) {
            if(isEnable)
                imgArchive.setImageResource(R.drawable.photo);
            else
                imgArchive.setImageResource(R.drawable.photo_0);
        } else if (curImageSrc.equals("sound")) {
            if(isEnable)
                imgArchive.setImageResource(R.drawable.sound);
            else
                imgArchive.setImageResource(R.drawable.sound_0);
        } else if (curImageSrc.equals("other")) {
            if(isEnable)
                imgArchive.setImageResource(R.drawable.other);
            else
                imgArchive.setImageResource(R.drawable.other_0);
        } else {
            imgArchive.setImageResource(R.drawable.ic_storage_brown_24dp);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the title at position 0; for example 3 compared files give 4 rows, and
        // an empty compare list still shows the title.
        return ArchivesCompareList.getInstance().getCompareArchivesMap().size()+1;
    }

    /**
     * Unmatched types, including unknown values, map to other; every returned name is one that
     * setImageSrc recognises.
     */
    private String getArchiveImageNameByType(int type)
    {
        String imageName="other";
        if (type==ArchivesFileListActivity.ARCH_TYPE_PASS) {
            imageName = "password";
        } else if (type==ArchivesFileListActivity.ARCH_TYPE_DOC) {
            // 文档
            imageName = "document";
        } else if (type==ArchivesFileListActivity.ARCH_TYPE_PHOTO) {
            // 照片
            imageName = "photo";
        } else if (type==ArchivesFileListActivity.ARCH_TYPE_SOUND) {
            // 声音
            imageName = "sound";
        } else {
            // 其他
            imageName = "other";
        }
        return imageName;
    }

    /**
     * Position 0 is the title row (type 0) and every other position a data row (type 1), matching
     * onCreateViewHolder and the minus-one offset used when binding and on taps.
     */
    public int getItemViewType(int position) {
        if (position==0) return 0;
        else
            return 1;
    }

    /**
     * Caches a data row's views once per inflated row: the plain fields show this phone's side,
     * the Other-suffixed ones the other phone's side, and imageSyncType the arrow between them.
     */
    static class SyncFromOtherItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imgArchive;
        TextView txtArchivesName;
        TextView txtArchivesCount;
        TextView txtFileSize;
        TextView txtFileTime;
        ImageView imageSyncType;
        ImageView imgArchiveOther;
        TextView txtArchivesNameOther;
        TextView txtArchivesCountOther;
        TextView txtFileSizeOther;
        TextView txtFileTimeOther;

        public SyncFromOtherItemViewHolder(View itemView) {
            super(itemView);
            imgArchive=itemView.findViewById(R.id.imgArchive);
            txtArchivesName=itemView.findViewById(R.id.txtArchivesName);
            txtArchivesCount=itemView.findViewById(R.id.txtArchivesCount);
            txtFileSize=itemView.findViewById(R.id.txtFileSize);
            txtFileTime=itemView.findViewById(R.id.txtFileTime);
            imageSyncType=itemView.findViewById(R.id.imageSyncType);
            imgArchiveOther=itemView.findViewById(R.id.imgArchiveOther);
            txtArchivesNameOther=itemView.findViewById(R.id.txtArchivesNameOther);
            txtArchivesCountOther=itemView.findViewById(R.id.txtArchivesCountOther);
            txtFileSizeOther=itemView.findViewById(R.id.txtFileSizeOther);
            txtFileTimeOther=itemView.findViewById(R.id.txtFileTimeOther);

        }
    }

    /**
     * The title row has nothing to bind, and onBindViewHolder does nothing for it.
     */
    static class SyncTitleItemViewHolder extends RecyclerView.ViewHolder {

        public SyncTitleItemViewHolder(View itemView) {
            super(itemView);
        }

    }


}
