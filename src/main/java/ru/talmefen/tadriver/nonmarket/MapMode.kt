package ru.talmefen.tadriver.nonmarket

//Режимы карты

enum class MapMode{

  //Позиция маршрута
  ROUTE,

  //Позиция машины
  CAR,

  //Автоматически
  AUTO,

  /**
   * Any map mode other than the three above.
   */
  OTHER

}
