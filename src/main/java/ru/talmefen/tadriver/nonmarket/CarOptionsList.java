package ru.talmefen.tadriver.nonmarket;

import java.util.ArrayList;

/**
 * A list of CarOption values as its own type, with all behaviour inherited from ArrayList.
 */
class CarOptionsList extends ArrayList<CarOption> {};
