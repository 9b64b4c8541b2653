package mobi.torvarix.sql.object;

/**
 * Обработчик результатов запроса
 */
public interface QueryResultHandler<T> {
  /**
   * Обрабатывает результат
   *
   * @param res результат
   */
  void handleResult(T res);
}
