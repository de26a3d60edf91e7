/*
 * Creates a ChartViewModelFactory from the RecordRepository and SettingRepository instances
 * obtained through their Companion getInstance with the fragment's context. requireContext is
 * called twice, and either call throws IllegalStateException if the fragment is detached.
 */
package jp.gr.java_conf.kino.walkroid.ui.chart;

import b8.a_2;

import c8.k_2;

import chart.ChartViewModelFactory;

import data.RecordRepository;
import data.SettingRepository;

final class ViewModelFactoryProducer extends k_2 implements a_2 {
    private final ChartFragment fragment;
    @Override
    public Object c() {
        return new ChartViewModelFactory(
                RecordRepository.Companion.getInstance(fragment.requireContext()),
                SettingRepository.Companion.getInstance(fragment.requireContext())
        );
    }
    ViewModelFactoryProducer(ChartFragment fragment) {
        super(0);
        this.fragment = fragment;
    }
}
