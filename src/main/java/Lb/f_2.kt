package Lb

typealias f_2<T, R> = io.reactivex.rxjava3.functions.Function<T, R>
