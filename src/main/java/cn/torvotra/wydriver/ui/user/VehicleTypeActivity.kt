/*
 * Lets the user pick a vehicle brand and model, then returns the choice to the caller as an
 * activity result. On start it requests "common/modelList" with the moduleId extra, and
 * ModelListSubscriber fills carBrands, which the brand adapter, sticky headers and letter sidebar
 * all read. Tapping a brand stores its name and id, loads its models into the drawer list and
 * opens the end drawer. Tapping a model returns the stored brand id, the model id and a combined
 * name, then finishes.
 */
package cn.torvotra.wydriver.ui.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.models.CarBrand
import cn.torvotra.wydriver.models.CarModel
import cn.torvotra.wydriver.ui.user.adapter.CarBrandAdapter
import cn.torvotra.wydriver.ui.user.adapter.CarModelAdapter
import cn.torvotra.wydriver.views.StickyHeaderDecoration
import cn.torvotra.wydriver.views.WaveSideBar
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.utils.defaultScheduler
import org.jetbrains.anko.dip
import org.jetbrains.anko.sp

class VehicleTypeActivity : TitleActivity() {

    private val rvBrand  by lazy { findViewById<RecyclerView>(R.id.rv_brand) }
    private val rvType  by lazy { findViewById<RecyclerView>(R.id.rv_type) }
    private val dlRoot by lazy { findViewById<DrawerLayout>(R.id.dl_root) }

    private val sideBar by lazy { findViewById<WaveSideBar>(R.id.side_bar) }

    /**
     * Filled by ModelListSubscriber and indexed directly by the adapter, decoration and sidebar,
     * so it is changed in place and never reassigned.
     */
    internal val carBrands = ArrayList<CarBrand>()
    private val carModels = ArrayList<CarModel>()
    internal val brandAdapter = CarBrandAdapter(carBrands)
    private val modelAdapter = CarModelAdapter(carModels)
    /**
     * Set on brand tap and read on model tap; a brand with a null name or id leaves an empty
     * string here.
     */
    private var brandName = ""
    private var brandId = ""

    private val moduleId by lazy { intent.getStringExtra("moduleId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_type)
        initView()
    }

    private fun initView() {
        setTitle("选择车型")
        initRecyclerView()
        // The drawer has no dimming and cannot be swiped open; only showModels opens it, from
        // code.
        dlRoot.setScrimColor(Color.TRANSPARENT)
        dlRoot.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        dlRoot.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                // Closing the drawer removes the brand highlight, so no brand stays marked once
                // its models are hidden.
                brandAdapter.cancelSelect()
            }
        })
        // Scroll the brand list to the first brand with the selected initial
        sideBar.setOnSelectIndexItemListener (object : WaveSideBar.OnSelectIndexItemListener {
            override fun onSelectIndexItem(letter: String?) {
                val size = carBrands.size
                // Linear scan that stops at the first brand with the letter; if none match, the
                // list does not scroll.
                for(i in (0 until size)) {
                    val brand = carBrands.get(i)
                    if(brand.initial == letter) {
                        (rvBrand.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(i, 0)
                        break
                    }
                }
            }

        })
        // The loading dialog is shown before the request, and the subscriber is built with
        // showToast set to true.
        showDialog()
        val flowable = ApiConfig.getApiService().request("common/modelList", mapOf(
                "moduleId" to moduleId
        ))
        flowable.defaultScheduler().subscribe(ModelListSubscriber(true, this, this, this))
    }

    private fun initRecyclerView(){
        val context: Context = this
        val decoration = object : StickyHeaderDecoration() {
            // Adjacent rows with equal initials share one header, so brands A, A, B get headers
            // above positions 0 and 2.
            override fun isSameGroup(priorPosition: Int, position: Int): Boolean {
                return carBrands[priorPosition].initial == carBrands[position].initial
            }

            override fun getGroupName(position: Int): String {
                return carBrands[position].initial
            }
        }

        decoration.setGroupHeight(dip(30))
                .setTextSize(sp(14))
                .setDivideHeight(1)
                .setGroupBackground(ContextCompat.getColor(context, R.color.white))
                .setTextColor(ContextCompat.getColor(context, R.color.color_99))
                .setTextPaddingLeft(dip(16))

        rvBrand.layoutManager = LinearLayoutManager(context)
        rvBrand.adapter = brandAdapter
        rvBrand.addItemDecoration(decoration)

        rvType.layoutManager = LinearLayoutManager(context)
        rvType.adapter = modelAdapter

        brandAdapter.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // Clears any earlier highlight before marking the tapped row with a payload
                // update.
                brandAdapter.cancelSelect()
                brandAdapter.notifyItemChanged(position, true)
                val carBrand = carBrands[position]
                brandName = carBrand.name.orEmpty()
                brandId = carBrand.id.orEmpty()
                showModels(carBrand)
            }
        })

        // Result extras: "id" is the brand id, "id2" the model id as a string, and "name" joins
        // the two names with a space, e.g. brand "X" and model "Y" give "X Y".
        modelAdapter.setOnItemClick { _, position ->
            var intent = Intent()
            intent.putExtra("id", brandId)
            intent.putExtra("id2", carModels[position].modelId.toString())
            intent.putExtra("name", "$brandName ${carModels[position].modelName}")
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun showModels(carBrand: CarBrand) {
        // The model list is replaced, not merged; a brand whose modelList is null still opens the
        // drawer with an empty list.
        carModels.clear()
        carBrand.modelList?.let {
            carModels.addAll(it)
        }
        modelAdapter.notifyDataSetChanged()
        dlRoot.openDrawer(GravityCompat.END)
    }
}
