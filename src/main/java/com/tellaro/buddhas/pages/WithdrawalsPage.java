/*
 * Lets a logged-in user withdraw a balance to one of several payout methods. On start it posts to
 * the tixianView endpoint and parses the balance, an eligibility flag and a list of payout methods
 * into WithObject rows, which WithAdapter shows in the list; the bank-card method (paytype 3)
 * starts selected. The submit button checks the selected method, the amount and whether the
 * account is bound, then posts to tixianApply and on success opens the withdrawal record page.
 * When the login, binding and record pages return, onActivityResult reloads the screen. The
 * fromtype extra, read once in onCreate, changes the labels, the checks and the flag returned when
 * the user goes back.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.ConvertUtil;
import com.tellaro.buddhas.utils.RegHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawalsPage extends BaseActivity{
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Each one
     * leads to a reload through getWithPage if the result is RESULT_OK with non-null data and, for
     * binding and records, the expected boolean extra.
     */
    private static final int REQUEST_LOGIN=1;
    private static final int BINDINGS_PAGE=2;
    private static final int REQUEST_RECOED=3;//提现记录页面

    EditText moneyEdit=null;
    ListView listView=null;
    Button comtBttn=null;
    TextView changedText=null,noticeText=null;

    ImageView loadImage=null;

    LinearLayout dataLayout=null;
    ImageView dataImage=null;
    TextView dataText=null;

    LinearLayout networkLayout=null;
    TextView networkBttn=null;

    /**
     * Replaced by a new list on every onWithResult. Handlers read this field at click time, so
     * they always see the latest load.
     */
    List<WithObject> datalist=null;
    WithAdapter withAdapter=null;
    LoadingDialog loadDialog=null;

    /**
     * Balance from the last successful load. It caps the typed amount and is the amount sent when
     * the field is empty.
     */
    float rmb_balance=0.00f;
    /**
     * A value of 2 switches the screen to the public-account mode. In that mode the change-card
     * link is hidden, the bank label changes and a bound account is required. The values 0, 1 and
     * 2 also pick the flag returned on back.
     */
    int fromtype=-1;
    int venerate=-1;
    /**
     * Gates the zero-balance toast in the text watcher. It is set only after the first load's
     * prefill, so that first setText does not toast. Later reloads with a zero balance do toast
     * when the field is refilled.
     */
    boolean isFirst=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.withdrawals_page);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));

        datalist=new ArrayList<>();
        loadDialog=new LoadingDialog(this);

        // venerate is only forwarded to WithRecordPage; fromtype is sent with both requests.
        fromtype=getIntent().getExtras().getInt("fromtype");
        venerate=getIntent().getExtras().getInt("venerate");

        //从新设置title的样式
        ImageView appBack = findViewById(R.id.appBack);
        // Does the same as onKeyDown. It returns RESULT_OK with a flag chosen by fromtype so the
        // caller can refresh. With any other fromtype, tapping does nothing.
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fromtype==0){
                    Intent intent=new Intent();
                    intent.putExtra("drawals",true);
                    setResult(RESULT_OK,intent);
                    finish();
                }else if(fromtype==1){
                    Intent intent=new Intent();
                    intent.putExtra("invit_drawal",true);
                    setResult(RESULT_OK,intent);
                    finish();
                }else if(fromtype==2){
                    Intent intent=new Intent();
                    intent.putExtra("change",true);
                    setResult(RESULT_OK,intent);
                    finish();
                }

            }
        });
        TextView appTitle = findViewById(R.id.appTitle);
        appTitle.setText("提现");
        TextView appRightText = findViewById(R.id.appRightText);
        appRightText.setVisibility(View.VISIBLE);
        appRightText.setText("提现记录");

         moneyEdit=(EditText)findViewById(R.id.moneyEdit);
         listView=(ListView)findViewById(R.id.listView);
         comtBttn=(Button)findViewById(R.id.comtBttn);
         changedText=(TextView)findViewById(R.id.changedText);
         noticeText=(TextView)findViewById(R.id.noticeText);

         loadImage=(ImageView)findViewById(R.id.loadImage);

         dataLayout=(LinearLayout)findViewById(R.id.dataLayout);
         dataImage=(ImageView)findViewById(R.id.dataImage);
         dataText=(TextView)findViewById(R.id.dataText);

         networkLayout=(LinearLayout)findViewById(R.id.networkLayout);
         networkBttn=(TextView)findViewById(R.id.networkBttn);

        // Hidden in public-account mode (fromtype 2).
        changedText.setVisibility(fromtype==2?View.GONE:View.VISIBLE);
        changedText.setText(Html.fromHtml("<u>更换银行卡</u>"));
        // The retry button re-runs the whole load, including the network check.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWithPage();
            }
        });

        moneyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once loaded, every edit toasts if the balance is zero or negative; the edit
                // itself is not blocked.
                if(isFirst && rmb_balance<=0f){
                    doToast("暂无资产，不能提现");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps at most two decimals by deleting the character just past the second
                // decimal. The delete fires the watcher again, so a pasted "1.2345" shrinks to
                // "1.234" and then to "1.23".
                String money = s.toString();
                int index = money.indexOf(".");
                if (index > 0) {
                    if ((money.length() - index - 1) > 2) {
                        s.delete(index + 3, index + 4);
                    }
                }
            }
        });

        changedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last paytype 3 entry wins. The binding page opens in change mode
                // (bankChanged 1) only if that card is already bound.
                WithObject obj1=null;
                for (WithObject obj:datalist){
                    if(obj.paytype==3){
                        obj1=obj;
                    }
                }
                if(obj1!=null && !TextUtils.isEmpty(obj1.account_number)){
                    Intent intent=new Intent(WithdrawalsPage.this,BindingAccountPage.class);
                    intent.putExtra("paytype",obj1.paytype);
                    intent.putExtra("realname",obj1.realname);
                    intent.putExtra("bankname",obj1.bankname);
                    intent.putExtra("banknumber",obj1.banknumber);
                    intent.putStringArrayListExtra("banklist",obj1.banklist);
                    intent.putExtra("bankChanged",1);//修改银行界面
                    startActivityForResult(intent,BINDINGS_PAGE);
                }else{
                    doToast("请先绑定银行卡");
                }
            }
        });

        comtBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                // The selected state mirrors iscan==1 from the last load, so taps are ignored when
                // the server disallows withdrawal.
                if(!comtBttn.isSelected()){
                    return;
                }
                String money=moneyEdit.getText().toString().trim();

                // The last selected entry wins; setItemSelect marks only entries of one paytype.
                WithObject selectObj=null;
                for (WithObject obj:datalist){
                    if(obj.isSelect){
                        selectObj=obj;
                    }
                }

                // The checks run in order, and the first failing one shows a toast and stops: a
                // method is selected, the public account is present in mode 2, the client is
                // installed for paytype 2, the amount is within the balance, the account is bound,
                // and the bank minimum is met.
                if(selectObj==null){
                    doToast("请选择提现方式");
                    return;
                }
                if(fromtype==2 && TextUtils.isEmpty(selectObj.account_number)){
                    doToast("未提供寺院对公账户");
                    return;
                }
                if(selectObj.paytype==2 && !isWeiXinClientAvailable()){
                    doToast("您的手机暂未安装微信客户端");
                    return;
                }
                // Text that cannot be parsed becomes 0 and passes this check.
                if(ConvertUtil.convertToFloat(money,0f)>rmb_balance){
                    doToast("超出提现额度");
                    return;
                }

                // An unbound method goes to the binding page before the minimum-amount check
                // applies.
                if(TextUtils.isEmpty(selectObj.account_number)){//未绑定账户，先去绑定
                    Intent intent=new Intent(WithdrawalsPage.this,BindingAccountPage.class);
                    intent.putExtra("paytype",selectObj.paytype);
                    intent.putExtra("realname",selectObj.realname);
                    intent.putExtra("bankname",selectObj.bankname);
                    intent.putExtra("banknumber",selectObj.banknumber);
                    intent.putStringArrayListExtra("banklist",selectObj.banklist);
                    startActivityForResult(intent,BINDINGS_PAGE);
                    return;
                }

                // && binds tighter than ||, so the 100 minimum applies to bank cards only. With an
                // empty field the whole balance is checked. For example, a balance of 80 with an
                // empty field is rejected, "50" is rejected and "150" passes.
                if( selectObj.paytype==3 && TextUtils.isEmpty(money) && rmb_balance<100f
                        || selectObj.paytype==3 && !TextUtils.isEmpty(money) && ConvertUtil.convertToFloat(money,0f)<100f){
                    doToast("最低提现金额为100元");
                    return;
                }

                // An empty field withdraws the whole balance.
                getApplyBtn(TextUtils.isEmpty(money)?rmb_balance:ConvertUtil.convertToFloat(money,0f),selectObj.paytype);
            }
        });

        appRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(WithdrawalsPage.this,WithRecordPage.class);
                intent.putExtra("venerate",venerate);
                startActivity(intent);
            }
        });

        getWithPage();
    }

    /**
     * Shows the loading dialog and posts userid and token (empty when logged out) with paytype,
     * money and fromtype. Success and failure both end in onFeplyResult, which dismisses the
     * dialog; on failure data is null.
     */
    public void getApplyBtn(float money,int paytype){
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject last_param=new JSONObject();

        App app=(App)getApplication();
        UserData userData=app.getUserData();
        try {
            last_param.put("userid",userData==null?"":userData.getUserid());
            last_param.put("token",userData==null?"":userData.getToken());
            last_param.put("paytype",paytype);
            last_param.put("money",money);
            last_param.put("fromtype",fromtype);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=My&a=tixianApply", last_param, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int status, String msg, String data) {
                onFeplyResult(status,msg,data);
            }

            @Override
            public void onHttpFail(int status, String msg) {
                onFeplyResult(status,msg,null);
            }
        });
    }

    /**
     * Status 0 clears the field and opens the record page for a result; if that page returns
     * withdrawals=true, the screen reloads with the new balance. Status 2 clears the stored user
     * and starts login without a request code, so no reload follows login here. Every non-zero
     * status shows msg.
     */
    public void onFeplyResult(int status, String msg, String data){
        loadDialog.dismiss();
        if(status==0){
            Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();

            moneyEdit.setText("");

            Intent intent=new Intent(WithdrawalsPage.this,WithRecordPage.class);
            intent.putExtra("venerate",venerate);
            startActivityForResult(intent,REQUEST_RECOED);
        }else{
            if(status==2){
                App app=(App)getApplication();
                app.setUserData(null);
                startActivity(new Intent(WithdrawalsPage.this,LoginPage.class));
            }
            doToast(msg);
        }

    }


    /**
     * Toggles the no-network layout. When offline it returns before any request, so the retry
     * button stays visible and the list is unchanged.
     */
    public void getWithPage(){
        networkLayout.setVisibility(RegHelper.isNetwork(this)?View.GONE:View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(RegHelper.isNetwork(this)==false){
            return;
        }

        // The animation started here is removed in onWithResult, whatever the result.
        AnimationDrawable animationDrawable=(AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animationDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animationDrawable.start();

        JSONObject last_param=new JSONObject();

        App app=(App)getApplication();
        UserData userData=app.getUserData();
        try {
            last_param.put("userid",userData==null?"":userData.getUserid());
            last_param.put("token",userData==null?"":userData.getToken());
            last_param.put("fromtype",fromtype);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Failures call onWithResult with null data so both paths share the same UI handling.
        HttpRequest.getInstance().executePost(true, "/api.php?c=My&a=tixianView", last_param, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int status, String msg, String data) {
                onWithResult(status,msg,data);
            }

            @Override
            public void onHttpFail(int status, String msg) {
                onWithResult(status,msg,null);
            }
        });
    }

    /**
     * Starts from an empty list, so a failed load leaves no stale methods. Any exception while
     * parsing turns the result into status -1. The message is network_exception when data is null
     * and json_exception otherwise, and iscan is reset.
     */
    public void onWithResult(int status, String causes, String data){
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        datalist=new ArrayList<>();

        int iscan=-1;
        String ercaption="";

        if(status==0){//加载成功
            try {
                JSONObject jsonObject=new JSONObject(data);
                rmb_balance=RegHelper.getJSONFloat(jsonObject,"rmb_balance");
                String realname=RegHelper.getJSONString(jsonObject,"realname");
                iscan=RegHelper.getJSONInt(jsonObject,"iscan");
                ercaption=RegHelper.getJSONString(jsonObject,"iscan_txt");

                // Each paylist entry becomes one WithObject. The realname from the top level of
                // the response is shared by all of them.
                String paylist=RegHelper.getJSONArrayText(jsonObject,"paylist");
                JSONArray paylistArr=new JSONArray(paylist);
                for(int i=0;i<paylistArr.length();i++){
                    JSONObject item=paylistArr.getJSONObject(i);
                    int paytype=RegHelper.getJSONInt(item,"paytype");
                    String account_number=RegHelper.getJSONString(item,"account_number");
                    String bankname=RegHelper.getJSONString(item,"bankname");
                    String banknumber=RegHelper.getJSONString(item,"banknumber");
                    ArrayList<String> banklist=new ArrayList<>();
                    JSONArray banklistArr=new JSONArray(RegHelper.getJSONArrayText(item,"banklist"));
                    for(int j=0;j<banklistArr.length();j++){
                        banklist.add(banklistArr.getString(j));
                    }
                    WithObject obj=new WithObject(realname,paytype,account_number,bankname,banknumber,banklist);
                    // Preselects the bank-card method; the other methods start unselected.
                    obj.isSelect=(paytype==3);
                    datalist.add(obj);
                }
            } catch (Exception e) {
                iscan=-1;
                e.printStackTrace();
                causes=getResources().getString(data==null?R.string.network_exception:R.string.json_exception);
                status=-1;
            }
        }

        if(status==0){
            // Prefills the balance with two decimals and at least one integer digit: 1234.5
            // becomes "1234.50" and 0.5 becomes "0.50".
            moneyEdit.setText(""+new DecimalFormat("##########0.00").format(rmb_balance));
            // Moves the cursor to the end so further typing appends to the amount.
            moneyEdit.setSelection(moneyEdit.getText().length());
            isFirst=true;

            // The adapter is created on the first successful load and reused after that.
            if(withAdapter==null){
                withAdapter=new WithAdapter(this,datalist);
                listView.setAdapter(withAdapter);
            }else{
                withAdapter.updateListData(datalist);
            }

            // The background drawable follows the selected flag, so the button looks disabled when
            // iscan is not 1.
            comtBttn.setSelected(iscan==1);
            comtBttn.setBackgroundResource(comtBttn.isSelected()?R.drawable.shape_round_88252a_radius4:R.drawable.shape_round_50cccccc_radius4);

            // The server's explanation shows only when iscan is exactly 0.
            noticeText.setVisibility(iscan==0?View.VISIBLE:View.GONE);
            noticeText.setText(ercaption);
        }else{
            // Login is started for a result here, so a successful login reloads through
            // onActivityResult.
            if(status==2){
                App app=(App)getApplication();
                app.setUserData(null);
                startActivityForResult(new Intent(WithdrawalsPage.this,LoginPage.class),REQUEST_LOGIN);
            }
            // Pushes the empty list into an existing adapter. Before the first success there is no
            // adapter and the list stays blank.
            if(withAdapter!=null){
                withAdapter.updateListData(datalist);
            }
            doToast(causes);
        }
    }

    /**
     * Scans all installed packages and returns true at the first one named com.tencent.mm.
     * Submitting with paytype 2 needs this to be true.
     */
    private boolean isWeiXinClientAvailable() {
        java.util.List<PackageInfo> pinfo = getPackageManager().getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Keeps its own reference to the list; updateListData swaps it and redraws, so it must be
     * called after the outer list changes.
     */
    class WithAdapter extends BaseAdapter{
        Context context=null;
        List<WithObject> datalist=null;

        public WithAdapter(Context context,List<WithObject> datalist) {
            this.context = context;
            this.datalist = datalist;
        }

        public void updateListData(List<WithObject> datalist){
            this.datalist=datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if(convertView==null){
                viewHolder=new ViewHolder();
                convertView= LayoutInflater.from(context).inflate(R.layout.item_with_list,null);
                viewHolder.concernText=(TextView) convertView.findViewById(R.id.concernText);
                viewHolder.bankImg=(ImageView) convertView.findViewById(R.id.bankImg);
                viewHolder.agreeImage=(ImageView)convertView.findViewById(R.id.agreeImage);
                convertView.setTag(viewHolder);
            }else{
                viewHolder=(ViewHolder)convertView.getTag();
            }

            final WithObject object=datalist.get(position);
            if(object.paytype==1){
                TCUtils.showCirclepicWithUrl(context,viewHolder.bankImg,"",R.drawable.pay_alipay_img);
                viewHolder.concernText.setText("提现至支付宝");
            }else if(object.paytype==2){
                TCUtils.showCirclepicWithUrl(context,viewHolder.bankImg,"",R.drawable.pay_weixin_img);
                viewHolder.concernText.setText("提现至微信");
            }else if(object.paytype==3){
                TCUtils.showCirclepicWithUrl(context,viewHolder.bankImg,"",R.drawable.pay_bank_img);
                viewHolder.concernText.setText(fromtype==2?"提现至寺院对公账户":"提现至银行卡");
            }

            viewHolder.agreeImage.setSelected(object.isSelect);

            // Tapping the check icon selects this method. Tapping the row opens the binding page
            // only when the method has no bound account.
            viewHolder.agreeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemSelect(object);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(TextUtils.isEmpty(object.account_number)){
                        Intent intent=new Intent(WithdrawalsPage.this,BindingAccountPage.class);
                        intent.putExtra("paytype",object.paytype);
                        intent.putExtra("realname",object.realname);
                        intent.putExtra("bankname",object.bankname);
                        intent.putExtra("banknumber",object.banknumber);
                        intent.putStringArrayListExtra("banklist",object.banklist);
                        startActivityForResult(intent,BINDINGS_PAGE);
                    }
                }
            });

            return convertView;
        }

        class ViewHolder{
            TextView concernText;
            ImageView bankImg,agreeImage;
        }
    }

    /**
     * Selection is by paytype, so entries sharing a paytype are selected together and all others
     * are cleared. It then refreshes the adapter.
     */
    private void setItemSelect(WithObject object){
        for (WithObject object1:datalist){
            object1.isSelect=object1.paytype==object.paytype;
        }
        withAdapter.updateListData(datalist);
    }

    /**
     * One payout method from the server. isSelect is the only field changed after construction.
     */
    class WithObject{
        String realname;
        int paytype;
        String account_number;
        String bankname,banknumber;
        ArrayList<String> banklist;
        boolean isSelect;

        public WithObject(String realname, int paytype, String account_number, String bankname, String banknumber, ArrayList<String> banklist) {
            this.realname = realname;
            this.paytype = paytype;
            this.account_number = account_number;
            this.bankname = bankname;
            this.banknumber = banknumber;
            this.banklist = banklist;
            this.isSelect=false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first back event, not repeats. Back is consumed even when fromtype is
        // not 0, 1 or 2, and in that case the screen stays open.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            if(fromtype==0){
                Intent intent=new Intent();
                intent.putExtra("drawals",true);
                setResult(RESULT_OK,intent);
                finish();
            }else if(fromtype==1){
                Intent intent=new Intent();
                intent.putExtra("invit_drawal",true);
                setResult(RESULT_OK,intent);
                finish();
            }else if(fromtype==2){
                Intent intent=new Intent();
                intent.putExtra("change",true);
                setResult(RESULT_OK,intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==REQUEST_LOGIN && resultCode==RESULT_OK && data!=null){
            getWithPage();
        }else if(requestCode==BINDINGS_PAGE && resultCode==RESULT_OK && data!=null){
            // The binding page must return binding=true for the list to reload.
            boolean binding=data.getBooleanExtra("binding",false);
            if(binding){
                getWithPage();
            }
        }else if(requestCode==REQUEST_RECOED && resultCode==RESULT_OK && data!=null){
            boolean boolea=data.getBooleanExtra("withdrawals",false);
            if(boolea){
                getWithPage();
            }
        }
    }
}
