/*
 * Lists the user's payments in a pull-to-refresh list, loads further pages of 12 when the last row
 * becomes visible, lets the user select rows to delete, and downloads and opens a payment's
 * invoice PDF. PaymentStore answers through responseReady with a request code: getPayments
 * replaces the rows, getmorePayments appends to them, and removePaymentId triggers a full reload.
 * The payments list is passed to both adapters, so changes made through either adapter appear in
 * the other. The loadmore flag stops the scroll listener from asking for another page until a list
 * response arrives.
 */
package com.taldemex.usims;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.taldemex.usims.Object.Payment;
import com.taldemex.usims.adapter.EditPaymentAdapter;
import com.taldemex.usims.adapter.PaymentAdapter;
import com.taldemex.usims.connexion.ResponseListener;
import com.taldemex.usims.listener.PaymentListener;
import com.taldemex.usims.store.PaymentStore;
import com.taldemex.usims.user.UserStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PaymentFragment extends BaseFragment implements PaymentListener, ResponseListener, SwipeRefreshLayout.OnRefreshListener {
    RecyclerView recycler;
    PaymentAdapter adapter;
    EditPaymentAdapter adapterEdit;
    PaymentStore paymentStore;
    TextView notransactiontxt;
    PaymentListener listener;
    SwipeRefreshLayout swipeRefresh;
    ConstraintLayout loading;
    TextView editButton,removeButton;
    /**
     * Backing list for both adapters; it starts as a copy of MainActivity.payments so that cached
     * rows show before the first response arrives.
     */
    ArrayList<Object> payments = new ArrayList<>();
    final int FILESACCESS = 1000;
    final String writeStoragePermission  = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    final String readStoragePermission  = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Cleared when the scroll listener requests a page, and set again by every getPayments or
     * getmorePayments response, successful or not, so a failed page can be retried by scrolling
     * again.
     */
    Boolean loadmore = true;


    public PaymentFragment(){

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.payment_fragment, parent, false);

        loading = v.findViewById(R.id.loading);
        swipeRefresh = v.findViewById(R.id.swipeRefresh);
        notransactiontxt = v.findViewById(R.id.notransactiontxt);

        recycler = v.findViewById(R.id.recycler_plan);
        payments.addAll(MainActivity.payments);
        adapter = new PaymentAdapter(getContext(), this,payments);
        recycler.setAdapter(adapter);
        paymentStore = new PaymentStore(this,getContext());
        // The first page is 12 items from offset 0, which is the same request onRefresh sends.
        paymentStore.getPayments(Constants.getPayments,true,12,0);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(layoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        adapter.notifyDataSetChanged();
        // Stored so the anonymous edit handler below can pass this fragment to EditPaymentAdapter;
        // inside that handler, this refers to the OnClickListener.
        listener = this;

        ImageView backing = v.findViewById(R.id.backing);
        backing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                int position = layoutManager.findLastVisibleItemPosition();
                Log.d("positionvisible", position+"");
                Log.d("positionvisible2", recyclerView.getChildCount()+"");
                Log.d("positionvisible3", payments.size()+"");
                // Check if this is the last item in the list
                if (position+1 == payments.size() && loadmore) {
                    // Example: with 12 rows loaded and row 11 visible, this asks for 12 more from
                    // offset 12, and later scroll events are ignored until responseReady sets the
                    // flag again.
                    loadmore = false;
                    // The offset is the number of items already loaded.
                    paymentStore.getPayments(Constants.getmorePayments,true,12,payments.size());
                }
            }
        });
        editButton = v.findViewById(R.id.edit);
        removeButton = v.findViewById(R.id.remove);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                // A new edit adapter is built on each edit tap over the same payments list, so the
                // positions it collects index into that list.
                adapterEdit = new EditPaymentAdapter(getContext(), listener,payments);
                recycler.setAdapter(adapterEdit);
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Positions are sorted ascending, and each removal shifts later rows down by one,
                // so i (the number already removed) is subtracted. Example: selections 2 and 5
                // remove index 2 and then index 4, which holds the original row 5.
                Collections.sort(adapterEdit.getRemoveList());
                int i=0;
                ArrayList<String> ids = new ArrayList<>();
                String idsJson = "";
                for(int position: adapterEdit.getRemoveList()){
                    String paymentId = ((Payment)payments.get(position-i)).getId();
                    ids.add(paymentId);
                    payments.remove(position-i);
                    i++;
                    // The JSON array is rebuilt on every pass, so idsJson ends up holding all
                    // collected ids. With an empty selection it stays "" and that empty string is
                    // still sent.
                    idsJson = new Gson().toJson(ids);
                }
                // The rows are already gone locally; the store's removePaymentId response then
                // reloads the list from the server through onRefresh.
                paymentStore.removePayment(Constants.removePaymentId, idsJson);
                removeButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
                // The normal adapter shares the same list, so it shows the rows without the
                // removed ones.
                recycler.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
        swipeRefresh.setOnRefreshListener(this);
        return v;
    }

    @Override
    public void onPaymentClicked(Payment payment) {
        checkPermission(writeStoragePermission,readStoragePermission,FILESACCESS,payment);
    }

    /**
     * Checks both storage permissions at the moment of the tap, and each missing one is requested
     * with code 11. The download starts only when both are already granted and the invoice URL is
     * not the literal text "null". Granting them in the dialog starts nothing, so the payment has
     * to be tapped again.
     */
    public void checkPermission(String permission,String permission2,int requestCode,Payment payment)
    {
        int writeStatus = -1;
        int readStatus = -1;

        if (ContextCompat.checkSelfPermission(getContext(), permission)
                == PackageManager.PERMISSION_DENIED)
        {
            // Requesting the permission
            requestPermissions(
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    11);
            Log.d("cameralog", "nops1");
        }
        else { writeStatus = 0;
        }
        if (ContextCompat.checkSelfPermission(getContext(), permission2)
                == PackageManager.PERMISSION_DENIED)
        {
            // Requesting the permission
            requestPermissions(
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    11);
            Log.d("cameralog", "nops2");
        }
        else { readStatus = 0;
        }

        if(writeStatus==0&&readStatus==0&&!payment.getInvoiceURL().equals("null")){
            download(payment.getInvoiceURL());
            Log.d("cameralog", "hihi");
        }else{
            Log.d("cameralog", "nops");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Checking whether user granted the permission or not.
        switch(requestCode) {
            case FILESACCESS:

                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    Log.d("cameralog", "hihi");
                }
                break;
        }
    }

    /**
     * Shows the loading overlay, which DownloadFile hides when it finishes. Only the first execute
     * argument is read.
     */
    public void download(String url){
        loading.setVisibility(View.VISIBLE);
        new DownloadFile().execute(url,url);
        Log.d("downloading", "hihi");
    }

    /**
     * Rebuilds the path DownloadFile wrote to: the file name at the external storage root.
     * FileProvider.getUriForFile throws IllegalArgumentException unless a provider under the
     * package name plus .provider covers that folder. The read-grant flag lets the chosen viewer
     * open the content URI.
     */
    public void view(String fileName1) {
        File file = new File(Environment.getExternalStorageDirectory() + "/" + fileName1);
        Uri path = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.setDataAndType(path, "application/pdf");
        try {
            startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No Application available to view PDF", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * doInBackground writes fullfilename and downloaded off the main thread; AsyncTask runs
     * onPostExecute afterwards on the main thread, where both values are read.
     */
    private class DownloadFile extends AsyncTask<String, Void, Void> {
        String fullfilename = "";
        boolean downloaded = false;
        @Override
        protected Void doInBackground(String... strings) {
            String fileUrl = strings[0];
            Uri uri = Uri.parse(strings[0]);
            List<String> segments = uri.getPathSegments();
            // The file name is the URL's last path segment, so the URL must have at least one
            // segment. Example: .../invoices/inv42.pdf gives inv42.pdf.
            fullfilename = segments.get(segments.size()-1);
            String fileName = fullfilename;
            String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
            File folder = new File(extStorageDirectory);
            folder.mkdir();

            File pdfFile = new File(folder, fileName);

            // A failed createNewFile is only printed, and the download is still attempted.
            try{
                pdfFile.createNewFile();
            }catch (IOException e){
                e.printStackTrace();
            }
            Log.d("downloading", "finished");
            // The file is created first so the downloader writes into an existing file.
            // onPostExecute then opens it by the same name, once it is fully downloaded.
            downloaded = FileDownloader.downloadFile(fileUrl, pdfFile);

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The viewer needs this screen's activity, so nothing opens once the user has left.
            if (downloaded && isAdded()) {
                view(fullfilename);
            } else if (isAdded()) {
                Toast.makeText(getActivity(), "The invoice could not be downloaded", Toast.LENGTH_SHORT).show();
            }
            // The overlay is hidden in every outcome, including a failed download.
            loading.setVisibility(View.GONE);
        }
    }
    @Override
    public void onRefresh() {
        paymentStore.getPayments(Constants.getPayments,true,12,0);
    }
    /**
     * Page responses reset loadmore whether or not they succeed; when one fails, the current rows
     * stay unchanged.
     */
    @Override
    public void responseReady(int requestcode, boolean result, String message, List<Object> values) {
        if(requestcode==Constants.getPayments){
            loading.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            loadmore =true;

            if(result){
                this.payments.clear();
                // The raw-type cast lets the List<Object> be looped as Payment; an element of
                // another type throws ClassCastException when that row is reached.
                for(Payment payment:(List<Payment>)(List)values){
                    this.payments.add(payment);
                }
                adapter.notifyDataSetChanged();
            }

        }else if(requestcode==Constants.getmorePayments){
            swipeRefresh.setRefreshing(false);
            loadmore =true;

            if(result){

                // New rows go after the existing ones, matching the offset the scroll listener
                // sent.
                for(Payment payment:(List<Payment>)(List)values){
                    this.payments.add(payment);
                }
                adapter.notifyDataSetChanged();
            }
        }else if(requestcode==Constants.removePaymentId){
            onRefresh();
        }
        // The no-transaction text is only hidden here, and only once at least one row exists.
        if(payments!=null) {
            if (payments.size() > 0) {
                notransactiontxt.setVisibility(View.GONE);
            }
        }else{
            notransactiontxt.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void stringReady(int requestcode, boolean result, String message, String value) {

    }

    /**
     * Any request rejected for authentication logs the user out.
     */
    @Override
    public void authError(int requestcode) {
        UserStore userStore = new UserStore(this, getContext());
        userStore.logout(getActivity());
    }
}
