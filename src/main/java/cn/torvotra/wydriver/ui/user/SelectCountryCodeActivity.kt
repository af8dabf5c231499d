/*
 * Shows a searchable, indexed list of international dialing codes and returns the chosen code to
 * the calling screen. On create, the full-list adapter is attached over matchedCodes, followed by
 * two header adapters: a fixed set of default regions and a search box. A JSON asset is then read
 * and parsed into matchedCodes and allCodes. Text typed in the search box filters both lists by
 * name and rebuilds the headers, and tapping any entry finishes the activity with RESULT_OK and
 * the code in the "code" extra.
 */
package cn.torvotra.wydriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.CountryCode
import cn.torvotra.wydriver.ui.user.adapter.SelectCountryCodeAdapter
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.ext.ViewUtils
import com.jakewharton.rxbinding2.widget.RxTextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.activity_select_country_code.*
import me.yokeyword.indexablerv.IndexableAdapter
import me.yokeyword.indexablerv.IndexableHeaderAdapter
import java.util.concurrent.TimeUnit

class SelectCountryCodeActivity : TitleActivity() {
    /**
     * Replaced on every search; removeHeaderAdapter is given this reference, so it must always
     * point at the instance currently added to the layout.
     */
    private var headerAdapter: DefaultCountryAdapter? = null
    /**
     * Every parsed entry, kept as the source for filtering; matchedCodes below is the subset the
     * list adapter shows.
     */
    private val allCodes = arrayListOf<CountryCode>()
    private val countryCodeAdapter by lazy {
        SelectCountryCodeAdapter(this)
    }

    /**
     * Handed to countryCodeAdapter in onCreate and afterwards only cleared and refilled in place,
     * followed by notifyDataSetChanged.
     */
    private val matchedCodes = arrayListOf<CountryCode>()
    /**
     * The unfiltered defaults, so a shorter or cleared keyword can bring back entries removed from
     * defaultCodes.
     */
    private val allDefaultCodes = arrayListOf<CountryCode>()
    private val defaultCodes = arrayListOf<CountryCode>()
    /**
     * Last applied search text; the search header writes it back into its EditText each time it is
     * rebound.
     */
    private var keyWord = ""
    private var isInit = true

    private val searchAdapter by lazy {
        // A header with a single placeholder item whose row holds the search EditText.
        object : IndexableHeaderAdapter<String>("\u26b2", null, arrayListOf("")) {
            override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(this@SelectCountryCodeActivity)
                    .inflate(R.layout.item_header_search_country_code, parent, false)

                // A new debounced subscription is made each time this row's view is created, and
                // each one is bound to the activity so it is disposed with it.
                val inputEditView = v.findViewById<EditText>(R.id.et_content);

                //过滤
                ViewUtils.applySchedulers(RxTextView.textChanges(inputEditView).skipInitialValue().debounce(300, TimeUnit.MILLISECONDS))
                    .subscribe {
                        this@SelectCountryCodeActivity.searchCountry(it.toString())
                    }.also {
                        ViewUtils.bindDisposable(it, this@SelectCountryCodeActivity)
                    }

                return ViewHolder(v)
            }

            /**
             * Differs from DefaultCountryAdapter's type 8, so the two headers never share recycled
             * views.
             */
            override fun getItemViewType(): Int = 7

            override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, model: String?) {
                val vh = holder as ViewHolder
                vh.itemView.requestFocus()
                val input = vh.findView<EditText>(R.id.et_content)
                // The text change from this setText reaches searchCountry after the debounce, but
                // it is dropped there because it equals keyWord.
                input.setText(keyWord)

                // Moves the cursor to the end so typing continues after the restored text.
                if (keyWord.length > 0) {
                    input.requestFocus()
                    input.setSelection(keyWord.length)
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_country_code)
        setTitle("国际区号")

        indexableLayout.setLayoutManager(LinearLayoutManager(this))

        indexableLayout.setOverlayStyle_MaterialDesign(ContextCompat.getColor(this, R.color.colorPrimary))
        indexableLayout.setStickyEnable(false)


        //全部国家
        countryCodeAdapter.setDatas(matchedCodes)
        indexableLayout.setAdapter(countryCodeAdapter)


        //加载默认国家
        addDefaultCode()
        headerAdapter = DefaultCountryAdapter(defaultCodes)
        indexableLayout.addHeaderAdapter(headerAdapter)
        // searchCountry removes both headers and re-adds them in this same order.
        indexableLayout.addHeaderAdapter(searchAdapter)

        //选择 其他国家
        countryCodeAdapter.setOnItemContentClickListener(object : IndexableAdapter.OnItemContentClickListener<CountryCode> {
            override fun onItemClick(v: View?, originalPosition: Int, currentPosition: Int, entity: CountryCode?) {
                selectCountry(entity)
            }
        })


        // The dialog stays up until getData's subscriber dismisses it.
        showDialog()
        getData()
    }

    //默认国家
    private fun addDefaultCode() {
        defaultCodes.add(CountryCode("86", "中国"))
        defaultCodes.add(CountryCode("852", "中国香港"))
        defaultCodes.add(CountryCode("853", "中国澳门"))
        defaultCodes.add(CountryCode("886", "中国台湾"))

        // Both lists start with the same four entries.
        allDefaultCodes.addAll(defaultCodes)
    }

    private fun getData() {
        // The seed value is ignored; it only starts the chain in which flatMap reads the asset,
        // and the result is delivered on the main thread for the UI updates.
        ViewUtils.applyFlowableSchedulers(Flowable.just(""))
            .flatMap {
                val content = getFromAssets("country_code.txt")
                ViewUtils.log(this@SelectCountryCodeActivity, content)
                Flowable.just(content)
            }.let {
                ViewUtils.observeOnMain(it)
            }
            .subscribe {
                dismissDialog()
                matchedCodes.clear()


                // A failed read returns "", which leaves the list empty while the dialog is still
                // dismissed.
                if (!it.isNullOrEmpty()) {
                    // The asset must hold a JSON array of CountryCode objects.
                    val codes = Gson().fromJson<ArrayList<CountryCode>>(it, object : TypeToken<ArrayList<CountryCode>>() {}.type)

                    if (codes != null) {
                        this.matchedCodes.addAll(codes)
                        allCodes.addAll(codes)
                    }
                }
                ViewUtils.log(this@SelectCountryCodeActivity,matchedCodes)
                countryCodeAdapter.notifyDataSetChanged()
            }.also {
                ViewUtils.bindDisposable(it, this@SelectCountryCodeActivity)
            }
    }

    /**
     * Returns "" if opening or reading the asset throws.
     */
    private fun getFromAssets(fileName: String): String {
        var result = ""
        try {
            // use closes the stream whether the read succeeds or fails.
            resources.assets.open(fileName).use { `in` ->
                //获取文件的字节数
                val length = `in`.available()
                //创建byte数组
                val buffer = ByteArray(length)
                //将文件中的数据读到byte数组中
                `in`.read(buffer)
                val resultStr = String(buffer, charset("utf-8"))
                result = resultStr
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    //过滤国家名
    private fun searchCountry(key: String) {
        ViewUtils.log(this,"-----"+this.keyWord)
        // The first call after start-up only clears isInit, and a key equal to the current keyWord
        // is ignored.
        if (isInit) {
            isInit = false
            return
        } else if (key == this.keyWord) {
            return;
        }

        // Both headers are taken off before the data changes and re-added afterwards, so the
        // defaults header is rebuilt over the filtered list and the search header still follows
        // it.
        indexableLayout.removeHeaderAdapter(headerAdapter)
        indexableLayout.removeHeaderAdapter(searchAdapter)


        this.keyWord = key;

        // Case-sensitive substring match, so "香" keeps "中国香港". An empty key matches every entry,
        // so clearing the box restores the full lists, and entries with a null name never match.
        val matchedCodes = allCodes.filter { it.name?.contains(this.keyWord) ?: false }
        this.matchedCodes.clear()
        this.matchedCodes.addAll(matchedCodes)
        countryCodeAdapter.notifyDataSetChanged()

        val defaultCodes = allDefaultCodes.filter { it.name?.contains(this.keyWord) ?: false }
        this.defaultCodes.clear()
        this.defaultCodes.addAll(defaultCodes)

        headerAdapter = DefaultCountryAdapter(this.defaultCodes)
        indexableLayout.addHeaderAdapter(headerAdapter)
        indexableLayout.addHeaderAdapter(searchAdapter)

    }

    //选中了国家
    private fun selectCountry(code: CountryCode?) {
        val data = Intent()
        // A null entity still finishes the activity, with "" as the code.
        data.putExtra("code", code?.code ?: "")


        setResult(Activity.RESULT_OK, data)

        finish()
    }


    /**
     * Inner class so that its click listener can call the activity's selectCountry.
     */
    inner class DefaultCountryAdapter(data: ArrayList<CountryCode>) :
        IndexableHeaderAdapter<CountryCode> ("\u26b2", null, data) {
        init {
            //选择 默认国家
            setOnItemHeaderClickListener(object : IndexableHeaderAdapter.OnItemHeaderClickListener<CountryCode> {
                override fun onItemClick(v: View?, adapterPosition: Int, entity: CountryCode?) {
                    selectCountry(entity)
                }
            })
        }

        override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
            var v = LayoutInflater.from(this@SelectCountryCodeActivity)
                .inflate(R.layout.item_list_country_code, parent, false)
            return ViewHolder(v)
        }

        override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: CountryCode?) {
            val vh = holder as ViewHolder
            // For example, "中国 +86"; a null name is shown as "null".
            vh.setText(R.id.tv_content, entity?.name.toString() + " +" + entity?.code)
        }

        override fun getItemViewType(): Int = 8
    }


}
