package Ib

typealias o_2<T> = io.reactivex.rxjava3.core.ObservableSource<T>
