/*
 * Supplies row views for a tree list of inspection details, drawing each node with an indent, an
 * expand or collapse icon, a result icon and, for tally ratings, one counter row per tally item.
 * Tally item names and counts are stored as '^'-separated strings in the node data. Increase and
 * decrease buttons read the current node back from the tree state manager, change one count,
 * redraw the row and write the updated node back. The size of the plus icon, cached at
 * construction, sets both the indent step and the result icon size.
 */
package evremex.Android.Inspections;

import Components.OutOfRangeLongListener;

import DataClasses.InspDetail;

import TreeController.AbstractTreeViewAdapter;
import TreeController.TreeNodeInfo;
import TreeController.TreeStateManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.NumberFormat;

public class SimpleAdapter extends AbstractTreeViewAdapter<Long, TemplateMain.DetailInfo> {
    /**
     * Holds the node data that the tally buttons read and update, so their changes persist beyond
     * the row view.
     */
    private TreeStateManager<Long, TemplateMain.DetailInfo> mTreeStateManager;

    private FragmentActivity mActivity = null;

    // Constructor
    public SimpleAdapter(TemplateMain activity,
                         TreeStateManager<Long, TemplateMain.DetailInfo> treeStateManager, int numberOfLevels) {
        super(activity, treeStateManager, numberOfLevels);
        mActivity = activity;
        mTreeStateManager = treeStateManager;

        // cache the size of the expand/collapse tree icon
        Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.plus_icon);
        mPlusIconWidth = bitmap.getWidth();
        mPlusIconHeight = bitmap.getHeight();
    }

    int mPlusIconWidth = 0;
    int mPlusIconHeight = 0;


    // create view
    @Override
    public View getNewChildView(TreeNodeInfo<Long, TemplateMain.DetailInfo> treeNodeInfo) {
        // The root view is stored as its own tag.
        View topView = getActivity().getLayoutInflater().inflate(R.layout.demo_list_item, null);
        topView.setTag(topView);
        
        // generate tally items if this is a tally rating
        if (treeNodeInfo.getNodeData().ratingType == InspDetail.RatingType.TALLY) {
	        TableLayout tblTallyRating = (TableLayout)topView.findViewById(R.id.tblTallyRating);
	        // Item names are '^'-separated, and one counter row is added for each name.
	        String sListItems[] = treeNodeInfo.getNodeData().sListValues.split("\\^");

	        for (int i=0; i<sListItems.length; i++) {
	        	TableRow tblRow = (TableRow) getActivity().getLayoutInflater()
                        .inflate(R.layout.tally_rating_row_tree, tblTallyRating, false);


                // In view-only mode both counter buttons are made view-only, so counts cannot
                // change.
                if (Global.viewFinalizedInspection) {
                    Button btnIncrease = (Button)tblRow.findViewById(R.id.btnIncrease);
                    Button btnDecrease = (Button)tblRow.findViewById(R.id.btnDecrease);

                    Common.Utils.makeViewOnly(btnIncrease);
                    Common.Utils.makeViewOnly(btnDecrease);
                }

	        	tblTallyRating.addView(tblRow);
	        }
        } else
	        ((TableLayout)topView.findViewById(R.id.tblTallyRating)).setVisibility(TableLayout.GONE);

        // updateView clears and rebuilds the tally rows anyway, so these rows are replaced right
        // away.
        return updateView(topView, treeNodeInfo);
    }

    // update view
    @Override
    public View updateView(View view, TreeNodeInfo<Long, TemplateMain.DetailInfo> treeNodeInfo) {
    	final RelativeLayout convertViewMain = (RelativeLayout)view;
    	
        TextView descriptionView = (TextView) convertViewMain.findViewById(R.id.demo_list_item_description);
        ImageView imageView = (ImageView) convertViewMain.findViewById(R.id.treeview_list_node_image);
        ImageView ivTreeExpandCollapse = (ImageView) convertViewMain.findViewById(R.id.tree_expandCollapse);
        TableLayout tblTallyRating = (TableLayout)convertViewMain.findViewById(R.id.tblTallyRating);

        // expand/collapse icon
	    ivTreeExpandCollapse.setImageDrawable(getDrawable(treeNodeInfo));

	    // indent depending on the tree level
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivTreeExpandCollapse.getLayoutParams();
        // Indent grows by one icon width per level. Example: a 20 px icon at level 2 gives a 60 px
        // wide expand area.
        params.width = mPlusIconWidth * (treeNodeInfo.getLevel() + 1);
        ivTreeExpandCollapse.setLayoutParams(params);

        // A click handler is attached only when the node has children; leaf nodes get none here.
        if (treeNodeInfo.isWithChildren()) {
            final Long id = treeNodeInfo.getId();

            ivTreeExpandCollapse.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    expandCollapse(id);
                }
            });
        }
        
        // show result image
        params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        params.width = mPlusIconWidth;
        params.height = mPlusIconHeight;
        imageView.setLayoutParams(params);

        // Default result image. The rating-code checks below may replace it.
        imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tree_node_image_selector));

        descriptionView.setText(treeNodeInfo.getNodeData().name);

        if (treeNodeInfo.getNodeData().ratingType != InspDetail.RatingType.TALLY)
        	tblTallyRating.setVisibility(TableLayout.GONE);
        else {
        	tblTallyRating.setVisibility(TableLayout.VISIBLE);

        	// add value items according to list items length
	        String sListItems[] = treeNodeInfo.getNodeData().sListValues.split("\\^");	        
	        // Stored counts line up with the item names by position. Note that String.split drops
	        // trailing empty entries, so "3^^" yields only one value.
	        String sListValues[] = treeNodeInfo.getNodeData().sValue.split("\\^");

	        // Rows are removed first so that redrawing the same view does not add duplicate
	        // counter rows.
	        tblTallyRating.removeAllViews();
	        for (int i=0; i<sListItems.length; i++) {
	        	TableRow tblRow = (TableRow) getActivity().getLayoutInflater()
                        .inflate(R.layout.tally_rating_row_tree, tblTallyRating, false);

                if (Global.viewFinalizedInspection) {
                    Button btnIncrease = (Button)tblRow.findViewById(R.id.btnIncrease);
                    Button btnDecrease = (Button)tblRow.findViewById(R.id.btnDecrease);

                    Common.Utils.makeViewOnly(btnIncrease);
                    Common.Utils.makeViewOnly(btnDecrease);
                }
	        	tblTallyRating.addView(tblRow);
	        }

	        for (int i=0; i<tblTallyRating.getChildCount(); i++) {
	        	TableRow tblRow = (TableRow)tblTallyRating.getChildAt(i);

	        	// set name
		        TextView name = (TextView)tblRow.findViewById(R.id.lblTallyRatingItemName);
		        name.setText(sListItems[i]);

		        // set current value to value text box
		        TextView value = (TextView)tblRow.findViewById(R.id.lblTallyRatingItemValue);
		        NumberFormat nf = NumberFormat.getInstance();
		    	nf.setMinimumIntegerDigits(1);
		    	nf.setGroupingUsed(true);

		    	// An empty stored count shows as 0, and so does a count missing past the end.
		    	// NumberFormat uses the default locale with grouping, for example 12345 shows as
		    	// 12,345 in an English locale.
		    	if (i < sListValues.length) {
		    		if (sListValues[i].length() == 0)
		    			sListValues[i] = "0";
		    		value.setText(nf.format(Long.valueOf(sListValues[i])));
		    	} else
		    		value.setText ("0");

		    	Button btnIncrease = (Button)tblRow.findViewById(R.id.btnIncrease);
                // The tag carries the node id and item index, so the handler can find its value
                // without depending on the row's captured state.
                btnIncrease.setTag(new TallyRatingItemTag(treeNodeInfo.getId(), i));
		    	btnIncrease.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            TallyRatingItemTag tallyRatingItemTag = (TallyRatingItemTag) v.getTag();

                            // The node is read back from the state manager at click time, so the
                            // change applies to the latest stored values.
                            TreeNodeInfo<Long, TemplateMain.DetailInfo> treeNodeInfo = mTreeStateManager.getNodeInfo(tallyRatingItemTag.detailId);

                            TemplateMain.DetailInfo templateDetailInfo = treeNodeInfo.getNodeData();
                            String sValue[] = templateDetailInfo.sValue.split("\\^");
                            // Throws on an empty or missing entry. The empty catch below then
                            // leaves the count unchanged and shows nothing.
                            long currentValue = Long.valueOf(sValue[tallyRatingItemTag.tallyRatingItemIndex]);
                            currentValue++;

                            // Counts must stay within 0 to 100000000000; going past either end
                            // shows a warning and stores nothing.
                            if (currentValue < 0 || currentValue > 100000000000L) {
                                OutOfRangeLongListener.outOfRangeWarning(mActivity, 100000000000L, 0L);
                            } else {
                                // Rebuilds the '^' string with only this item replaced, then drops
                                // the trailing separator. Example: "2^5^0" with index 1 becomes
                                // "2^6^0".
                                String sNewValue = "";
                                for (int j=0; j<sValue.length; j++) {
                                    if (j == tallyRatingItemTag.tallyRatingItemIndex)
                                        sNewValue += currentValue + "^";
                                    else
                                        sNewValue += sValue[j] + "^";
                                }

                                if (sNewValue.length() > 0)
                                    sNewValue = sNewValue.substring(0, sNewValue.length() - 1);
                                templateDetailInfo.sValue = sNewValue;
                                // Redraws the row first, then saves the new string in the tree
                                // state.
                                updateView(convertViewMain, treeNodeInfo);
                                mTreeStateManager.updateNode(treeNodeInfo.getId(), templateDetailInfo);
                            }
                        } catch (Exception e) {
                        }
                    }
		    	});

                Button btnDecrease = (Button)tblRow.findViewById(R.id.btnDecrease);
                btnDecrease.setTag(new TallyRatingItemTag(treeNodeInfo.getId(), i));
                btnDecrease.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            TallyRatingItemTag tallyRatingItemTag = (TallyRatingItemTag) v.getTag();

                            TreeNodeInfo<Long, TemplateMain.DetailInfo> treeNodeInfo = mTreeStateManager.getNodeInfo(tallyRatingItemTag.detailId);

                            TemplateMain.DetailInfo templateDetailInfo = treeNodeInfo.getNodeData();
                            String sValue[] = templateDetailInfo.sValue.split("\\^");
                            long currentValue = Long.valueOf(sValue[tallyRatingItemTag.tallyRatingItemIndex]);
                            // Decrementing from 0 gives -1, which fails the range check, so counts
                            // cannot go negative.
                            currentValue--;

                            if (currentValue < 0 || currentValue > 100000000000L) {
                                OutOfRangeLongListener.outOfRangeWarning(mActivity, 100000000000L, 0L);
                            } else {
                                String sNewValue = "";
                                for (int j=0; j<sValue.length; j++) {
                                    if (j == tallyRatingItemTag.tallyRatingItemIndex)
                                        sNewValue += currentValue + "^";
                                    else
                                        sNewValue += sValue[j] + "^";
                                }

                                if (sNewValue.length() > 0)
                                    sNewValue = sNewValue.substring(0, sNewValue.length() - 1);
                                templateDetailInfo.sValue = sNewValue;
                                updateView(convertViewMain, treeNodeInfo);
                                mTreeStateManager.updateNode(treeNodeInfo.getId(), templateDetailInfo);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
	        }

        	tblTallyRating.setVisibility(TableLayout.VISIBLE);
        }

        // Picks the result icon: yes for pass, no for fail, or inconclusive. Undefined,
        // uncompleted and any other code keep the default selector, and uncompleted also adds an
        // asterisk to the name.
        if (treeNodeInfo.getNodeData().ratingCode == InspDetail.RatingCode.UNDEFINED)
        	imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tree_node_image_selector));
        else {
        	Log.d ("SimpleAdapter", "Result = " + treeNodeInfo.getNodeData().ratingCode.stringValue() + " ; " + treeNodeInfo.getNodeData().name);
        	if (treeNodeInfo.getNodeData().ratingCode == InspDetail.RatingCode.PASS)
        		imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.yes_icon));
        	else if (treeNodeInfo.getNodeData().ratingCode == InspDetail.RatingCode.FAIL)
        		imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.no_icon));
            else if (treeNodeInfo.getNodeData().ratingCode == InspDetail.RatingCode.INCONCLUSIVE)
                imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.inconclusive_icon));
            else if (treeNodeInfo.getNodeData().ratingCode == InspDetail.RatingCode.UNCOMPLETED) {
                imageView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.tree_node_image_selector));
                descriptionView.setText (treeNodeInfo.getNodeData().name + "*");
            }
        }        

        return convertViewMain;
    }
    
    @Override
    public long getItemId(int i) {
            // Item ids are the tree node ids for each position, taken from the base adapter.
            return getTreeId(i);
    }

    /**
     * Stored in a counter button's tag, identifying the detail node and the tally item index the
     * button changes.
     */
    private class TallyRatingItemTag {
        public Long detailId;
        public int tallyRatingItemIndex;

        public TallyRatingItemTag (Long detailId, int tallyRatingItemIndex) {
            this.detailId = detailId;
            this.tallyRatingItemIndex = tallyRatingItemIndex;
        }
    }
}
