/*
 * Rank-list row holder that inherits all its fields and behavior from ListCell.
 */
package cn.gartania.www;


class RankCell extends ListCell {

}
