package c8;

public interface d_2<T> {
    f_2 c();

    /**
     * The parameter is Object rather than T, so the type parameter is not enforced here.
     */
    void d(Object value);
}
