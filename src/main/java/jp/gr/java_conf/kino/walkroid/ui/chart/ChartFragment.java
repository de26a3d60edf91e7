/*
 * Chart screen. The constructor sets up a ViewModelLazy for ChartViewModel, whose factory pulls in
 * the record and setting repositories. U binds two spinners and a BarChart. Each spinner gets an
 * ArrayAdapter built from a string-array resource, a selection listener, and a collector started
 * in the view lifecycle scope that also receives the spinner. The bar chart gets only a collector.
 * viewModelOf exposes the view model and creates it on first use.
 */
package jp.gr.java_conf.kino.walkroid.ui.chart;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.ViewModelLazy;

import b8.a_2;

import c8.t_2;

import chart.BarChartCollector;
import chart.ChartViewModel;
import chart.PeriodSelectedListener;
import chart.PeriodSelectionCollector;
import chart.TypeSelectedListener;
import chart.TypeSelectionCollector;

import d3.y_2;

import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.ui.chart.barchart.BarChart;

import s7.e_2;

public final class ChartFragment extends Fragment {
    public ChartFragment() {
        super(R.layout.fragment_chart);
        final a_2 factoryProducer = new ViewModelFactoryProducer(this);
        final a_2 ownerProducer = new FragmentProvider(this);
        // One lazily resolved owner shared by the store and extras producers.
        final e_2 ownerLazy = y_2.a(3, new StoreOwnerProvider(ownerProducer));
        this.viewModel = (ViewModelLazy) FragmentViewModelLazyKt.createViewModelLazy(
                this,
                t_2.a(ChartViewModel.class),
                new ViewModelStoreProvider(ownerLazy),
                new CreationExtrasProvider(ownerLazy),
                factoryProducer
        );
    }
    public final ViewModelLazy viewModel;
    @Override
    public void U(View view) {
        Spinner periodSelector = view.findViewById(R.id.period_selector);
        // createFromResource needs requireContext(). The simple_spinner_item layout draws the
        // closed spinner, and the dropdown layout set on the next line draws the open list.
        ArrayAdapter<CharSequence> periodSelectorAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.period_types, android.R.layout.simple_spinner_item);
        periodSelectorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSelector.setAdapter(periodSelectorAdapter);
        periodSelector.setOnItemSelectedListener(new PeriodSelectedListener(this));
        d.g_2.d(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), null, 0, new PeriodSelectionCollector(
                this,
                periodSelector,
                null
        ), 3);
        Spinner typeSelector = view.findViewById(R.id.type_selector);
        // Despite its name, this adapter serves typeSelector and holds the data_types array.
        ArrayAdapter<CharSequence> periodTypeSelectorAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.data_types, android.R.layout.simple_spinner_item);
        periodTypeSelectorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSelector.setAdapter(periodTypeSelectorAdapter);
        typeSelector.setOnItemSelectedListener(new TypeSelectedListener(this));
        d.g_2.d(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), null, 0, new TypeSelectionCollector(
                this,
                typeSelector,
                null
        ), 3);
        // The cast expects R.id.bar_chart in fragment_chart to be a BarChart; any other view type
        // there throws ClassCastException.
        BarChart barChart = (BarChart) view.findViewById(R.id.bar_chart);
        d.g_2.d(LifecycleOwnerKt.getLifecycleScope(getViewLifecycleOwner()), null, 0, new BarChartCollector(
                this,
                barChart,
                null
        ), 3);
    }
    /**
     * The first call runs the factory, so the fragment must be attached by then; later calls
     * return the instance already held in the store.
     */
    public static final ChartViewModel viewModelOf(ChartFragment fragment) {
        return (ChartViewModel) fragment.viewModel.getValue();
    }
}
