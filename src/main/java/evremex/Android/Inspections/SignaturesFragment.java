/*
 * Shows an inspection's signatures and lets the user open an editor for each one. onCreate reads
 * the inspection id from the fragment arguments and builds the list of signature file names: three
 * fixed slots (inspector, owner, tenant or lease) plus one slot per contact. onCreateView fills
 * image views from those files and wires each edit button to start SignatureEdit, using the slot
 * index as the request code. onActivityResult uses that code to reload or clear the same slot.
 * When the inspection has more than one contact, extra tenant rows are built, and every image is
 * resized after layout to fit the scroll view.
 */
package evremex.Android.Inspections;

import DataClasses.Inspection;
import DataClasses.Tenant;
import DataClasses.Unit;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Signatures screen
 */
public class SignaturesFragment extends Fragment {
    /**
     * Log tag used for lifecycle messages and error reports.
     */
    private static final String TAG = "evremex.Android.Inspections.SignaturesFragment";
    public static final String FRAGMENT_NAME = "signatures_fragment";

    /**
     * Base signature size in pixels. setSignaturesViewsSizes scales both values by one shared
     * factor, so the 182:84 aspect ratio is kept and images are never smaller than this.
     */
    public static final int MIN_SIGNATURE_HEIGHT = 84;
    public static final int MIN_SIGNATURE_WIDTH = 182;

    private FragmentActivity mActivity = null;
    private Inspection mInspection;
    /**
     * Contact ids from the inspection. This is set to an empty array rather than null, so its
     * length is safe to read once onCreate has succeeded.
     */
    private Long[] contacts;
    /**
     * Becomes false when the inspection points at a commercial unit, which switches the tenant
     * slot to lease wording.
     */
    private Boolean isResident = true;

    /**
     * Parallel to mSignatureFileNames: index i holds the view for file i. Index 0 to 2 are the
     * fixed slots, index 3 and up are per-contact slots, and each index is also the request code
     * sent to the editor.
     */
    private ImageView mSignatureViews[];
    private String mSignatureFileNames[];

    private Button btnEditInspectorSignature;
    private Button btnEditOwnerSignature;
    private Button btnEditTenantSignature;
    private Button btnPrevious;

    private TextView lblTenant;
    private ScrollView scrollVew;
    private TableRow inspectorTitleTableRow;
    private TableRow inspectorSignatureTableRow;
    private TableRow tenantSignatureTableRow;
    private TableRow[] tenantSignatureTableRows;

    /**
     * Fixed slot indexes into the signature arrays, which also serve as request codes for
     * SignatureEdit.
     */
    private static final int INSPECTOR = 0;
    private static final int OWNER = 1;
    private static final int TENANT = 2;
    /**
     * Result code passed to the hosting activity when this screen is closed on a non-tablet
     * device.
     */
    private static final int GO_BACK = -1;

    private boolean mIsXLargeScreen = false;
    private boolean isMultiTenant = false;

    public void onBackPressed () {
        goBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.signatures_fragment,
                container, false);

        // initialize label for tenant
        lblTenant = (TextView)rootView.findViewById(R.id.lblTenant);

        // load or initialize signatures
        mSignatureViews = new ImageView[mSignatureFileNames != null ? mSignatureFileNames.length : 3];
        mSignatureViews[INSPECTOR] = (ImageView)rootView.findViewById(R.id.viewInspectorSignature);
        mSignatureViews[OWNER] = (ImageView)rootView.findViewById(R.id.viewOwnerSignature);
        mSignatureViews[TENANT] = (ImageView)rootView.findViewById(R.id.viewTenantSignature);

        if (mSignatureFileNames != null) {
            loadSignature(mSignatureFileNames[INSPECTOR], mSignatureViews[INSPECTOR]);
            loadSignature(mSignatureFileNames[OWNER], mSignatureViews[OWNER]);
            loadSignature(mSignatureFileNames[TENANT], mSignatureViews[TENANT]);
        }

        // edit buttons event listeners
        btnEditInspectorSignature = (Button)rootView.findViewById(R.id.btnEditInspectorSignature);
        btnEditInspectorSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, SignatureEdit.class);
                intent.putExtra("title", getString(R.string.inspectorSignature));
                intent.putExtra("fileName", mSignatureFileNames[INSPECTOR]);
                // The request code is the slot index, so onActivityResult knows which file and
                // view to refresh.
                startActivityForResult(intent, INSPECTOR);
            }
        });
        btnEditOwnerSignature = (Button)rootView.findViewById(R.id.btnEditOwnerSignature);
        btnEditOwnerSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, SignatureEdit.class);
                intent.putExtra("title", getString(R.string.ownerSignature));
                intent.putExtra("fileName", mSignatureFileNames[OWNER]);
                startActivityForResult(intent, OWNER);
            }
        });
        btnEditTenantSignature = (Button)rootView.findViewById(R.id.btnEditTenantSignature);
        btnEditTenantSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, SignatureEdit.class);
                // Uses the same resident-or-lease choice as the label, so the editor title matches
                // the row.
                if (isResident)
                    intent.putExtra("title", getString(R.string.residentSignature));
                else
                    intent.putExtra("title", getString(R.string.leaseSignature));
                intent.putExtra("fileName", mSignatureFileNames[TENANT]);
                startActivityForResult(intent, TENANT);
            }
        });

        // hide edit buttons if we're viewing a finalized inspection
        if (Global.viewFinalizedInspection) {
            btnEditInspectorSignature.setVisibility(View.GONE);
            btnEditOwnerSignature.setVisibility(View.GONE);
            btnEditTenantSignature.setVisibility(View.GONE);
        }

        // change label for last signature
        // if the unit is commercial
        if (!isResident) {
            lblTenant.setText(R.string.lblLease);
            mSignatureViews[TENANT].setContentDescription(getString(R.string.leaseSignature));
        }

        // set the view of signatures
        scrollVew = (ScrollView)rootView.findViewById(R.id.scrollView);
        inspectorTitleTableRow = (TableRow)rootView.findViewById(R.id.inspectorTitleTableRow);
        inspectorSignatureTableRow = (TableRow)rootView.findViewById(R.id.inspectorSignatureTableRow);
        tenantSignatureTableRow = (TableRow)rootView.findViewById(R.id.tenantSignatureTableRow);


        // event handler for previous button
        btnPrevious = (Button) rootView.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // A single contact keeps the built-in tenant row; two or more replace it with one
        // generated row per contact.
        if (mSignatureFileNames != null && contacts.length > 1)
            initMultiTenantView (mInspection, inflater, rootView);

        if (mSignatureFileNames != null) {
            // Posting defers sizing until after the first layout pass, when the scroll view and
            // the button report real widths and heights instead of zero.
            scrollVew.post(new Runnable() {
                public void run() {
                    setSignaturesViewsSizes();
                }
            });
        }
        return rootView;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            Log.d(TAG, "Activity State: onCreate()");
            // Everything that can fail happens inside the try, so a missing argument or a bad id
            // produces an alert instead of a crash, and mSignatureFileNames stays null.
            super.onCreate(savedInstanceState);
            mActivity = getActivity();
            mIsXLargeScreen = Common.isXLargeScreen(mActivity);

            Bundle bundle = getArguments();
            // Without arguments there is no inspection id, so the exception sends control straight
            // to the error dialog.
            if (bundle == null)
                throw new Exception("Signatures are undefined");

            // get the inspection and tenant
            int inspectionId = Integer.parseInt(bundle.getString("hInspection"));
            mInspection = new Inspection(inspectionId);

            contacts = mInspection.getContactIds();
            if (contacts == null)
                contacts = new Long[0];

            // generate signature file names
            mSignatureFileNames = new String[contacts.length + 3];
            for (int i=0; i<contacts.length; i++)
                mSignatureFileNames[i+3] = Inspection.getMultiSignatureFileName(inspectionId, contacts[i]);
            mSignatureFileNames[INSPECTOR] = Inspection.getSignatureFileName(inspectionId, Inspection.SignatureType.INSPECTOR);
            mSignatureFileNames[OWNER] = Inspection.getSignatureFileName(inspectionId, Inspection.SignatureType.OWNER);
            mSignatureFileNames[TENANT] = Inspection.getSignatureFileName(inspectionId, Inspection.SignatureType.TENANT);

            // check if we need to show resident or lease signature
            if (mInspection.getPointerType() == Inspection.PointerType.UNIT) {
                Unit unit = new Unit(mInspection.getPointerId());
                if (unit.isCommercial())
                    isResident = false;
            }

            // keep the soft keyboard hidden
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        } catch (Exception e) {
            String sError = "Error creating signatures screen: " + e.getMessage();
            Common.Utils.logException(sError, e);
            Log.e(TAG, sError);
            Common.ysiDialog.Alert(mActivity, sError, true);
        }
    }

    /**
     * Replaces the single tenant row with a header and signature row for each contact, and appends
     * them to the signature table. Tenant i from inspection.Tenants() is matched by position to
     * slot i+3, which assumes both lists come in the same order and that there are at least as
     * many tenants as contacts.
     */
    private void initMultiTenantView (Inspection inspection, LayoutInflater inflater, View rootView) {
        isMultiTenant = true;
        tenantSignatureTableRow.setVisibility(View.GONE);
        lblTenant.setVisibility(View.GONE);
        final Tenant[] tenants = inspection.Tenants();

        tenantSignatureTableRows = new TableRow[contacts.length];
        TableLayout signatureTableLayout = (TableLayout) rootView.findViewById(R.id.signatureTableLayout);
        for (int i=0; i<tenantSignatureTableRows.length; i++) {
            // add table header
            TableRow tr1 = (TableRow) inflater.inflate(R.layout.signature_title, null);
            TextView tvHeader = (TextView)tr1.findViewById(R.id.signatureTableHeader);
            tvHeader.setText(tenants[i].getTenantName());

            // add table row
            tenantSignatureTableRows[i] = (TableRow) inflater.inflate(R.layout.signature_row, null);
            mSignatureViews[i+3] = (ImageView)tenantSignatureTableRows[i].findViewById(R.id.viewGenericTenantSignature);

            loadSignature(mSignatureFileNames[i+3], mSignatureViews[i+3]);

            // edit buttons event listeners
            final int blockId = i;
            Button btn = (Button)tenantSignatureTableRows[i].findViewById(R.id.btnGenericEditTenantSignature);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, SignatureEdit.class);
                    intent.putExtra("title", tenants[blockId].getTenantName());
                    intent.putExtra("fileName", mSignatureFileNames[blockId + 3]);
                    intent.putExtra("tenantId", tenants[blockId].gethMyPerson());
                    // Request code blockId+3 lines up with the file and view index used when the
                    // result returns.
                    startActivityForResult(intent, blockId + 3);
                }
            });

            // add table header and row
            signatureTableLayout.addView(tr1);
            signatureTableLayout.addView(tenantSignatureTableRows[i]);
        }
    }

    /**
     * Picks one size for all signature images, using the largest scale that fits both the free
     * width beside the edit button and one third of the scroll view height. Because the inspector
     * row stands in for every row, all images share its margins.
     */
    private void setSignaturesViewsSizes () {
        ViewGroup.MarginLayoutParams mlpSignatureView    = (ViewGroup.MarginLayoutParams) mSignatureViews[INSPECTOR].getLayoutParams();
        ViewGroup.MarginLayoutParams mlpBtnEditSignature = (ViewGroup.MarginLayoutParams) btnEditInspectorSignature.getLayoutParams();

        // Free width is the scroll view width minus the image margins, the edit button width and
        // the button margins.
        int width_remaining  = scrollVew.getWidth();
            width_remaining -= mlpSignatureView.leftMargin;
            width_remaining -= mlpSignatureView.rightMargin;
            width_remaining -= btnEditInspectorSignature.getWidth();
            width_remaining -= mlpBtnEditSignature.leftMargin;
            width_remaining -= mlpBtnEditSignature.rightMargin;

        // set up max height
        ViewGroup.MarginLayoutParams mpInspectorTransparent = (ViewGroup.MarginLayoutParams) scrollVew.getLayoutParams();
        ViewGroup.MarginLayoutParams mpInspectorSignatureTableRow = (ViewGroup.MarginLayoutParams) inspectorSignatureTableRow.getLayoutParams();

        int height_remaining  = scrollVew.getHeight();
            height_remaining -= mpInspectorTransparent.topMargin;
        // The visible height is split three ways so the three fixed signature blocks can fit on
        // screen at once. Title row height and margins are then subtracted from one share.
        height_remaining = height_remaining / 3;
            height_remaining -= inspectorTitleTableRow.getHeight();
            height_remaining -= mlpSignatureView.topMargin;
            height_remaining -= mlpSignatureView.bottomMargin;
        height_remaining -= mpInspectorSignatureTableRow.bottomMargin;

        // find the correct size ratio
        double horizontalScale = (double)width_remaining / (double)MIN_SIGNATURE_WIDTH;
        double verticalScale = (double)height_remaining / (double)MIN_SIGNATURE_HEIGHT;

        // Example: 546 px free width gives a horizontal scale of 3.0, and 168 px free height gives
        // a vertical scale of 2.0. The smaller value, 2.0, sets each image to 364 by 168. Any
        // scale below 1 is raised to 1, so images never drop under the base size.
        double scaleFactor = Math.min(horizontalScale, verticalScale);
        if (scaleFactor < 1.0d)
            scaleFactor = 1.0d;

        ViewGroup.LayoutParams layoutParams = mSignatureViews[INSPECTOR].getLayoutParams();
        layoutParams.height = (int)((double)MIN_SIGNATURE_HEIGHT * scaleFactor);
        layoutParams.width  = (int)((double)MIN_SIGNATURE_WIDTH  * scaleFactor);

        // One LayoutParams object is shared by every signature view, so a later change to it
        // affects all of them.
        mSignatureViews[INSPECTOR].setLayoutParams(layoutParams);
        mSignatureViews[OWNER].setLayoutParams(layoutParams);
        mSignatureViews[TENANT].setLayoutParams(layoutParams);

        if (isMultiTenant) {
            for (int i=3; i<mSignatureViews.length; i++) {
                if (mSignatureViews[i] != null)
                    mSignatureViews[i].setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Log.d(TAG, "state: onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode);
            super.onActivityResult(requestCode, resultCode, data);

            // Ignores request codes that do not match a signature slot, such as codes from other
            // requests.
            if (requestCode < 0 || requestCode >= mSignatureFileNames.length) return;

            // 1: signature saved, 2: signature cleared
            if (resultCode == 1)
                loadSignature(mSignatureFileNames[requestCode], mSignatureViews[requestCode]);
            else if (resultCode == 2)
                mSignatureViews[requestCode].setImageBitmap(null);

        } catch (Exception e) {
            String sError = "Unable to process result: " + e.getMessage();
            Common.Utils.logException(sError, e);
            Log.e(TAG, sError);
            Common.ysiDialog.Alert(mActivity, sError, true);
        }
    }

    /**
     * Large-screen layouts host this fragment on a back stack, so popping it is enough. On other
     * devices the activity is closed with GO_BACK as its result.
     */
    private void goBack() {
        // if this is a tablet, we can also go back with popStack
        if (mIsXLargeScreen)
            mActivity.getSupportFragmentManager().popBackStackImmediate();
        else {
            mActivity.setResult(GO_BACK);
            mActivity.finish();
        }
    }

    /**
     * Builds the path from Global.picturePath and the file name. An image is set only when the
     * file exists, so a missing signature leaves the view as it was.
     */
    public void loadSignature (String fileName, ImageView view) {
        try {
            File file = new File(Global.picturePath + fileName);
            if ( file.exists() )
                view.setImageBitmap(BitmapFactory.decodeStream(new FileInputStream(file)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
